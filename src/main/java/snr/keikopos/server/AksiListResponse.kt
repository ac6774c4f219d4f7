package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Daftar baris aksi untuk satu email dalam rentang [dari] sampai [sampai].
 */
@Serializable
data class AksiListResponse(
    val email: String,
    val dari: Long,
    val sampai: Long,
    val baris: List<BarisAksi>,
)
