/*
 * Bundles one serializable reply with a success flag, a message, two string bounds, two row lists
 * with separate counts that nothing here derives from them, and a third list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and a bare instance reports
 * success with empty lists and zero totals.
 */
@Serializable
data class BoProsesJurnalPreviewResponse(
    val success: Boolean = true,
    val message: String = "",
    val dari: String = "",
    val sampai: String = "",
    val sudahDijurnal: List<BoProsesJurnalHeadRow> = emptyList(),
    val akanDijurnal: List<BoProsesJurnalAkanRow> = emptyList(),
    val totalSudah: Int = 0,
    val totalAkan: Int = 0,
    val jurnal: List<BoProsesJurnalHeadIn> = emptyList(),
)
