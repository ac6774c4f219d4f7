package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Daftar override diskon di dalam periode [dari]–[sampai]. */
@Serializable
data class BoLanjutanDiskonResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val rows: List<BoDiskonOverrideRow>,
)
