/*
 * Starts a production order as a suspend lambda: invoke seeds connected accounts, computes the
 * material cost (HPP) at the order's location, posts a start journal for that cost, then upserts
 * the order as IN_PROGRESS. All inputs come through the constructor.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity

// Isi transaksi MULAI SPK: hitung HPP bahan, catat jurnal mulai produksi,
// lalu tandai SPK sedang berjalan.
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x14x1(
    private val db: KeikoDatabase,
    private val spk: ProductionOrderEntity,
    private val noSpk: String,
    private val userId: String,
    private val body: BoSektorSpkAksiRequest,
    private val isSynced: Int,
    private val tanggal: String,
    private val versi: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // jurnal mulai produksi berdasarkan HPP bahan
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // totalHpp is used twice: as the journal amount, and added onto the existing production
        // cost. For example, biayaProduksi 500000 plus totalHpp 120000 is stored as 620000.
        val totalHpp = BoProduksiJurnal.calculateStartHpp(
            stock = db.stockDao(), bom = db.billOfMaterialsDao(),
            matUse = db.productionMaterialUseDao(), plan = db.productionPlanDao(),
            lokasi = spk.lokasi, noSpk = noSpk, userId = userId,
        )
        // The journal date is body.tanggal in millis, or the current time when that is null; the
        // order's tanggalMulai comes from the separate tanggal string instead.
        BoProduksiJurnal.createStartJournal(
            db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
            noSpk = noSpk, tanggal = body.tanggal ?: System.currentTimeMillis(),
            totalBiayaBahan = totalHpp, userId = userId, entityId = spk.id, isSynced = isSynced,
        )

        // HPP bahan ditambahkan ke biaya produksi SPK
        db.productionOrderDao().upsert(
            spk.copy(
                status = "IN_PROGRESS",
                tanggalMulai = tanggal,
                biayaProduksi = spk.biayaProduksi + totalHpp,
                versi = versi,
                isSynced = isSynced,
            ),
        )
    }
}
