/*
 * Replaces the overhead cost rows of one production order, posts an overhead journal for the new
 * rows, and rewrites the order's production cost so it holds the new overhead total instead of the
 * old one. When invoked it runs these steps in a fixed order and returns null.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity

/**
 * Update overhead SPK: replace + jurnal + refresh header.biaya_produksi (diff lama vs total baru).
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x15x1(
    private val db: KeikoDatabase,
    private val noSpk: String,
    private val versi: Long,
    private val entities: List<ProductionOverheadCostEntity>,
    private val tanggalMs: Long,
    private val userId: String,
    private val spk: ProductionOrderEntity,
    private val isSynced: Int,
    private val total: Double,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Summed before the delete and upsert below, so the sum covers the rows being replaced.
        // For example, with biayaProduksi 1000, old rows summing to 200 and total 300, the order
        // is saved with 1100.
        val oldTotal =
            db.productionOverheadCostDao().selectByNoSpk(noSpk).sumOf { it.biaya }
        db.productionOverheadCostDao().deleteByNoSpk(noSpk, versi)
        db.productionOverheadCostDao().upsert(entities)
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // The journal reference comes from the order id, so an order with id 7 gives "OVH-7".
        BoProduksiJurnal.createOverheadJournal(
            db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
            noSpk, tanggalMs, entities, userId, "OVH-${spk.id}", isSynced
        )
        // Biaya produksi: overhead lama diganti dengan total overhead baru.
        db.productionOrderDao().upsert(
            spk.copy(
                versi = versi, isSynced = isSynced,
                biayaProduksi = spk.biayaProduksi - oldTotal + total,
            )
        )
        return null
    }
}
