package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Cancel SPK:
 *
 * - Kembalikan material yang sudah dipakai SPK ini
 * - Hapus biaya overhead (production_overhead_cost untuk noSpk ini)
 * - Bikin jurnal batal bila ada jurnal PRD-START dan biaya produksi > 0
 * - Set status CANCELLED
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x17x1(
    private val noSpk: String,
    private val db: KeikoDatabase,
    private val versi: Long,
    private val spk: ProductionOrderEntity,
    private val tanggalMs: Long,
    private val userId: String,
    private val isSynced: Int
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // 1) Kembalikan stok komponen (yang sudah dipakai).
        ProductionUnitSync.releaseMaterialsOfSpk(noSpk, db)

        // 2) Hapus database biaya overhead untuk SPK ini
        db.productionOverheadCostDao().deleteByNoSpk(noSpk, versi)

        // 3) Bikin jurnal cancel jika SPK sudah punya jurnal START
        val jurnalHead = db.jurnalHeadDao()
        // Loads every journal head and filters in memory; the result grows with the whole journal
        // table, not with this SPK.
        val allJurnal = jurnalHead.selectAllHeadList()
        val jurnalStart = allJurnal.firstOrNull {
            it.jenisTrx == "PRD-START" && it.sourceTable == "ProductionOrder" &&
                it.sourceId == noSpk && it.isDeleted == 0
        }

        // A cancel journal is written only when a live PRD-START journal exists for this SPK and
        // the production cost is positive; a zero-cost SPK gets none.
        if (jurnalStart != null && spk.biayaProduksi > 0.0) {
            // Accounts are seeded before the cancel journal is built, so its lookups through the
            // connected account DAO have entries to find.
            BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
            BoProduksiJurnal.createBatalJournal(
                db.jurnalHeadDao(),
                db.jurnalDetailDao(),
                db.connectedAccountDao(),
                noSpk,
                tanggalMs,
                spk.biayaProduksi,
                userId,
                spk.id,
                isSynced
            )
        }

        // 4) Update status SPK
        val updated = spk.copy(status = "CANCELLED", versi = versi, isSynced = isSynced)
        // The status change goes last, after the stock release, overhead delete and cancel
        // journal.
        db.productionOrderDao().upsert(updated)

        // Returns null on every path.
        return null
    }
}
