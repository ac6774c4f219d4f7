/*
 * Recomputes a transfer-stock head's totals from the rows that arrived with it in a sync. Deleted
 * rows are excluded. When no rows came with the payload, the previously stored totals are kept.
 */
package snr.keikopos.shared.repository

import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel

/** Aturan total kepala transfer stok yang masuk lewat sinkron. */
object AturanTotalTransferSync {
    /**
     * Total kepala mengikuti barisnya: `total` = jumlah qty dan `totalItem` = banyak baris yang
     * tidak terhapus. Kiriman tanpa baris mempertahankan total kepala tersimpan ([existing]), atau
     * total kiriman bila kepala itu baru.
     */
    fun normalkan(
        head: TransferStockHeadModel,
        details: List<TransferStockDetailModel>,
        existing: TransferStockHeadModel?,
    ): TransferStockHeadModel {
        // A payload without rows says nothing about the rows, so stored totals are trusted over
        // the sent head.
        if (details.isEmpty()) {
            return if (existing == null) head else head.copy(total = existing.total, totalItem = existing.totalItem)
        }
        // If every row is deleted, this list is empty and both totals become 0.
        val aktif = details.filter { it.isDeleted == 0 }
        // The quantity sum is rounded to three decimals with Math.rint. Example: live qty 2.5 and
        // 1.25 plus one deleted row give total 3.75 and totalItem 2.
        return head.copy(
            total = Math.rint(aktif.sumOf { it.qty ?: 0.0 } * 1000.0) / 1000.0,
            totalItem = aktif.size,
        )
    }
}
