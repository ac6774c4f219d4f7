package snr.keikopos.server.backoffice

import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity

object BoProduksiJurnal {

    // Debits WIP for the total overhead and credits each payment account
    // (falling back to the cash account when an item has none).
    suspend fun createOverheadJournal(
        head: JurnalHeadDao,
        detail: JurnalDetailDao,
        connected: ConnectedAccountDao,
        noSpk: String,
        tanggal: Long,
        items: List<ProductionOverheadCostEntity>,
        userId: String = "",
        entityId: String,
        isSynced: Int = 1
    ) {
        // No items means no journal at all: nothing is written, neither head nor details.
        if (items.isEmpty()) return
        val akunWip = akun(connected, "STOCK_WIP", "1111031006")
        val total = items.sumOf { it.biaya }
        // A zero or negative total also writes nothing, so a head never carries a non-positive
        // amount.
        if (total <= 0.0) return

        val jurnalIdOverhead = idJurnal(
            sourceTable = "ProductionOrder",
            entityId = entityId,
            jenisTrx = "PRD-OVERHEAD"
        )
        val ketOverhead = "Overhead Produksi $noSpk (${items.joinToString { it.labelBeban }})"
        tulisHead(head, jurnalIdOverhead, tanggal, "PRD-OVERHEAD", total, ketOverhead, "ProductionOrder", noSpk, userId, isSynced)

        val detailOverhead = mutableListOf<JurnalDetailEntity>()
        detailOverhead.add(
            tulisDetail(detail, jurnalIdOverhead, 0, akunWip, "WIP", total, 0.0, "Overhead - $noSpk", isSynced)
        )
        // Items without a payment account share the cash account key, so they merge into one
        // credit line; items naming that same account merge too.
        val akunKredit = items.groupBy { it.kodeAkunBayar.ifBlank { akun(connected, "KAS", "1111011001") } }
        // Credit lines are numbered after the WIP debit at index 0, so with two credit accounts
        // the indexes run 0, 1, 2.
        val idxAwal = detailOverhead.size
        akunKredit.entries.forEachIndexed { index, entry ->
            detailOverhead.add(
                tulisDetail(
                    detail,
                    jurnalIdOverhead,
                    idxAwal + index,
                    entry.key,
                    entry.key,
                    0.0,
                    entry.value.sumOf { it.biaya },
                    "Overhead $noSpk",
                    isSynced
                )
            )
        }
        // All lines are saved in one call, after every credit has been added.
        detail.upsertDetails(detailOverhead)
    }
}
