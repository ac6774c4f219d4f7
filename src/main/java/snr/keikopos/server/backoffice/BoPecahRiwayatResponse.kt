/*
 * Serializable response holding one page of BoPecahRiwayatRow items with success, message and
 * paging numbers.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Property names become the encoded field names, so renaming one changes the format.
 */
@Serializable
data class BoPecahRiwayatResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoPecahRiwayatRow>,
)
