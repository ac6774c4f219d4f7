package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Metadata pagination.
 */
@Serializable
data class BoLaporanPaginasi(
    val halaman: Int,
    val limit: Int,
    val totalBaris: Long,
    val totalHalaman: Int
)
