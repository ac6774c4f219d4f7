/*
 * Closes a production order (SPK) in one suspend call that returns null. It posts the final
 * fee-correction, remaining-fabric-cost and guarantee-settlement journals, raises the stock cost
 * of kodeProdukTutup at spk.lokasi, and then upserts a copy of spk as COMPLETED with the new
 * hppBahan and the fees from feeAkhir. Every step shares db and is tagged with noSpk, tanggalMs,
 * userId, spk.id and isSynced. The roll units recorded in the order's material-use rows are
 * consumed only after the order has been saved.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.produksi.FeeTitipTotal
import snr.keikopos.produksi.SetelanJaminan

/**
 * Tutup pesanan: jurnal fee akhir + sisa HPP kain, adjust stok, jurnal jaminan, status COMPLETED,
 * habiskan unit roll yang tercatat di pemakaian bahan (unitId).
 */
internal class BoSektorRoutesInstallBoSektorRoutesPesanClosure3x9x1(
    private val db: KeikoDatabase,
    private val noSpk: String,
    private val tanggalMs: Long,
    private val deltaFee: Double,
    private val totalDp: Double,
    private val userId: String,
    private val spk: ProductionOrderEntity,
    private val isSynced: Int,
    private val sisaHppKain: Double,
    private val kodeProdukTutup: String,
    private val setelan: SetelanJaminan,
    private val akunKembali: String,
    private val feeAkhir: FeeTitipTotal,
    private val versi: Long,
) : suspend () -> String? {

    /**
     * Exceptions from the journal, stock or upsert calls propagate out of invoke and leave the
     * earlier steps already done; only unit-consumption errors are caught below.
     */
    override suspend fun invoke(): String? {
        // Seeding runs before every journal call below, and all of them receive the same
        // connectedAccountDao.
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())

        // Koreksi fee titip
        BoProduksiJurnal.createTitipFinalFeeJournal(
            head = db.jurnalHeadDao(),
            detail = db.jurnalDetailDao(),
            connected = db.connectedAccountDao(),
            noSpk = noSpk,
            tanggal = tanggalMs,
            deltaFee = deltaFee,
            dpDibayar = totalDp,
            userId = userId,
            entityId = spk.id,
            isSynced = isSynced
        )

        // Tutup modal titip sebesar sisa HPP kain
        BoProduksiJurnal.createTitipCloseJournal(
            head = db.jurnalHeadDao(),
            detail = db.jurnalDetailDao(),
            connected = db.connectedAccountDao(),
            noSpk = noSpk,
            tanggal = tanggalMs,
            sisaHppKain = sisaHppKain,
            koreksiFee = 0.0,
            userId = userId,
            entityId = spk.id,
            isSynced = isSynced
        )

        // Penyesuaian Stok sebesar koreksi fee
        BoProduksiJurnal.adjustStockCost(db.stockDao(), kodeProdukTutup, spk.lokasi, deltaFee)
        // Penyesuaian Stok: tambah sisa HPP kain
        BoProduksiJurnal.adjustStockCost(db.stockDao(), kodeProdukTutup, spk.lokasi, sisaHppKain)

        // Jurnal penyelesaian jaminan
        BoProduksiJurnal.createJaminanPenyelesaianJournal(
            head = db.jurnalHeadDao(),
            detail = db.jurnalDetailDao(),
            connected = db.connectedAccountDao(),
            noSpk = noSpk,
            tanggal = tanggalMs,
            dipakai = setelan.dipakai,
            dikembalikan = setelan.dikembalikan,
            kodeAkunKembali = akunKembali,
            userId = userId,
            entityId = spk.id,
            isSynced = isSynced
        )

        // The new material cost adds the leftover fabric cost, e.g. hppBahan 100000 + sisaHppKain
        // 25000 gives 125000; the stock cost above was raised by the same sisaHppKain plus
        // deltaFee.
        val hppTotalBaru = spk.hppBahan + sisaHppKain
        db.productionOrderDao().upsert(
            spk.copy(
                versi = versi,
                isSynced = isSynced,
                status = "COMPLETED",
                sector = sektorHariIni(),
                hppBahan = hppTotalBaru,
                feeRekanan = feeAkhir.feeRekanan,
                feeJasa = feeAkhir.feeJasa,
                feeKirim = feeAkhir.feeKirim,
                feeAdmin = feeAkhir.feeAdmin,
            )
        )

        // Tutup pesanan: unit roll yang dipakai SPK ini ikut dihabiskan.
        db.productionMaterialUseDao().selectByNoSpk(noSpk)
            .mapNotNull { it.unitId }
            .forEach { unitId ->
                try {
                    // Called once for each material-use row of noSpk that has a non-null unitId,
                    // so a unit listed in several rows is passed more than once.
                    ProductionUnitSync.consumeUnit(unitId, db)
                } catch (e: Exception) {
                    // A failing unit is only printed to stdout; the loop goes on and the order
                    // stays COMPLETED.
                    println("[BoSektorRoutes] habiskan roll saat tutup: ${e.message}")
                }
            }
        // Always null, whatever happened to the units.
        return null
    }
}
