/*
 * Serializable response holding a success flag, a message, dari and sampai strings, a nullable
 * ringkasan, and BoKasirRow rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLaporanKasirResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,

    val ringkasan: BoLaporanRingkasan?,

    // detail per petugas
    val rows: List<BoKasirRow>
)
