/*
 * Serializable reply with a success flag, message, confirmation flag, optional id and noTrx, and
 * an optional BoSoDuplikatRow; every field has a default.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoOpnameSaveResponse(
    val success: Boolean = true,
    val message: String = "",
    val butuhKonfirmasi: Boolean = false,
    val id: String? = null,
    val noTrx: String? = null,
    val duplikat: BoSoDuplikatRow? = null,
)
