/*
 * Serializable row; every field has a default, so decoding tolerates missing keys.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSoDuplikatRow(
    val noTrx: String = "",
    val jam: String = "",
    val userId: String? = null,
    val sebelum: Double = 0.0,
    val sekarang: Double = 0.0,
)
