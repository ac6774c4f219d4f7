/*
 * Completes one production order. It saves a result row and reads back the result rows for that
 * order. From their totals it computes the cost of goods produced (HPP), posts the completion
 * journal, and finally marks the order COMPLETED with those totals. Each step feeds the next: the
 * summed quantities drive both the HPP calculation and the journal.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity

/**
 * Selesaikan SPK: upsert hasil, baca total hasil HIDUP, hitung HPP,
 * jurnal, lalu status COMPLETED + total.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x16x1(
    private val db: KeikoDatabase,
    private val spk: ProductionOrderEntity,
    private val noSpk: String,
    private val qtyJadi: Double,
    private val qtyGagalInput: Double,
    private val tanggal: String,
    private val userId: String,
    private val body: BoSektorSpkAksiRequest,
    private val versi: Long,
    private val isSynced: Int,
    private val tanggalMs: Long,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // Keeps at most the first 10 characters for the result row, while the order header below
        // still receives the full tanggal string.
        val tanggalPendek = tanggal.take(10)
        val catat = sektorBersih(body.keterangan)
        // The id is fixed per order ("RSLT-" plus the order id), so a repeated call upserts the
        // same result row instead of adding another.
        db.productionResultDao().upsert(
            ProductionResultEntity(
                id = "RSLT-${spk.id}", noSpk = noSpk, kodeProduk = spk.kodeProduk,
                qty = qtyJadi, qtyGagal = qtyGagalInput, lokasiId = spk.lokasi,
                tanggal = tanggalPendek, userId = userId,
                keterangan = catat.ifBlank { null },
                versi = versi, violation = 0, isSynced = isSynced,
            )
        )
        // The totals come from every row this query returns for the order, not just this call's
        // input. If another row has qty 5 and this one has 10, totalJadi is 15.
        val hidup = db.productionResultDao().selectByNoSpk(noSpk)
        val totalJadi = hidup.sumOf { it.qty }
        val totalGagal = hidup.sumOf { it.qtyGagal }
        // The computed HPP total is passed on to the completion journal below.
        val hppTotal = BoProduksiJurnal.calculateAndUpdateHpp(
            db.stockDao(), db.billOfMaterialsDao(), db.productionMaterialUseDao(),
            db.productionPlanDao(), db.productionResultDao(), spk.lokasi, noSpk,
            totalJadi, totalGagal,
        )
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        BoProduksiJurnal.createCompleteJournal(
            db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
            noSpk, tanggalMs, hppTotal, totalJadi, totalGagal, userId, "SLT-${spk.id}", isSynced
        )
        // Written last, after the journal, so the header carries the same summed totals that were
        // journaled.
        db.productionOrderDao().upsert(
            spk.copy(
                qtyJadi = totalJadi, qtyGagal = totalGagal, status = "COMPLETED", tanggal = tanggal,
                versi = versi, isSynced = isSynced,
            )
        )
        return null
    }
}
