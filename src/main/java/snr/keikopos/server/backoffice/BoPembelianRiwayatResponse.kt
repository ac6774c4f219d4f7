/*
 * Serializable response holding one page of BoPembelianRiwayatRow items plus total count; defaults
 * are success, page 0, size 50.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPembelianRiwayatResponse(
    val success: Boolean = true,
    val total: Int = 0,
    val page: Int = 0,
    val pageSize: Int = 50,
    val items: List<BoPembelianRiwayatRow> = emptyList(),
)
