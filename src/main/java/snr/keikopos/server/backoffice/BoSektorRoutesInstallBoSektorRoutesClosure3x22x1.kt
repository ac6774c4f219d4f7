/*
 * A suspend lambda object whose invoke stamps the order row first, then its child rows matched by
 * noSpk, and recomputes stock only after the results are written.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity

/**
 * Marks an SPK with a new version, together with its live material uses and results,
 * then resyncs stock for every touched product/location pair.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x22x1(
    private val db: KeikoDatabase,
    private val spk: ProductionOrderEntity,
    private val versi: Long,
    private val isSynced: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Copying spk keeps every other field as the caller passed it.
        db.productionOrderDao().upsert(spk.copy(versi = versi, isDirty = 1, isSynced = isSynced))
        // selectAfter(0) loads rows that are then filtered in memory; soft-deleted rows keep their
        // old versi.
        db.productionMaterialUseDao().selectAfter(0).filter { it.noSpk == spk.noSpk && it.isDeleted == 0 }.forEach {
            db.productionMaterialUseDao().upsert(it.copy(versi = versi, isDirty = 1, isSynced = isSynced))
        }
        // Kept as a list so the same rows drive both the upserts and the stock pairs.
        val hasilTersentuh = db.productionResultDao().selectAfter(0).filter { it.noSpk == spk.noSpk && it.isDeleted == 0 }
        hasilTersentuh.forEach {
            db.productionResultDao().upsert(it.copy(versi = versi, isDirty = 1, isSynced = isSynced))
        }
        // distinct means three results for one product at one location trigger a single sync.
        hasilTersentuh.map { it.kodeProduk to it.kodeLokasi }.distinct().forEach { (kode, lokasi) ->
            sinkronkanProduksiKeStok(db, kode, lokasi)
        }
    }
}
