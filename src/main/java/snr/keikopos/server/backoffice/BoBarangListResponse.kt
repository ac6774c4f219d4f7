package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

// ====== List (paginasi) ======
@Serializable
data class BoBarangListResponse(
    val success: Boolean = true,
    val total: Long,
    val totalHabis: Long = 0L,
    val page: Int,
    val pageSize: Int,
    val items: List<BoBarangBaris>
)
