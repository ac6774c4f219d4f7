/*
 * Serializable result payload carrying a success flag, message, dari and sampai strings, a
 * nullable ringkasan, and rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLanjutanBukuBesarResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoBukuBesarRingkasan?,
    val rows: List<BoBukuBesarRow>
)
