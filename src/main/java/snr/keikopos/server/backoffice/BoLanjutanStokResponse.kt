/*
 * Serializable stock-report reply carrying status, a message, a nullable summary and paging, and a
 * non-null rows list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLanjutanStokResponse(
    val success: Boolean,
    val message: String,
    val ringkasan: BoRingkasLanjutan?,
    val paginasi: BoLaporanPaginasi?,
    val rows: List<BoStokNilaiRow>,
)
