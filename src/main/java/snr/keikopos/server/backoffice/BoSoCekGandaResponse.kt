/*
 * Serializable reply; its defaults give success true, ditemukan false and no BoSoDuplikatRow.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSoCekGandaResponse(
    val success: Boolean = true,
    val ditemukan: Boolean = false,
    val duplikat: BoSoDuplikatRow? = null,
)
