/*
 * Captures the database, the result to cancel, the SPK and the version and sync values, then runs
 * the cancel steps in sequence inside invoke. Any exception, including the one raised for stock
 * that cannot be removed, propagates to the caller and stops the steps after it.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity

/**
 * Batalkan penerimaan tahap terakhir SPK: hasilnya ditandai terhapus, barang jadinya keluar lagi
 * dari stok, jurnal terima titipannya dibalik, dan angka SPK dijumlah ulang dari hasil yang masih
 * aktif. Stok yang sudah terjual menggagalkan seluruh transaksi.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x21x1(
    private val db: KeikoDatabase,
    private val hasil: ProductionResultEntity,
    private val rowVersion: Long,
    private val isSynced: Int,
    private val noSpk: String,
    private val tanggalMs: Long,
    private val userId: String,
    private val spk: ProductionOrderEntity,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The result is marked deleted first so the recount below works from the SPK's results
        // without it.
        db.productionResultDao().upsert(hasil.copy(rowVersion = rowVersion, isDeleted = 1, isSynced = isSynced))
        // A non-null return is an error message, and throwing it aborts the remaining steps.
        BoProduksiJurnal.removeFinishedGoods(db.stockDao(), hasil.kodeProduk, hasil.kodeLokasi, hasil.qty, hasil.hpp)
            ?.let { throw IllegalStateException(it) }
        // Stock for this product and location is resynced once the finished goods are removed.
        sinkronkanProduksiKeStok(db, hasil.kodeProduk, hasil.kodeLokasi)
        // Accounts are seeded before the reversal journal, which reads the connected accounts.
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // Mirrors the receive journal keyed "TERIMA-<id hasil>", which carried the fabric cost only.
        BoProduksiJurnal.createTitipReceiveReversalJournal(
            db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
            noSpk, tanggalMs, hasil.hppKain, 0.0, hasil.qty, userId,
            tahapInfo = "batal tahap terakhir", entityId = "TERIMA-${hasil.id}", isSynced = isSynced,
        )
        // The fee sum of the remaining results is written to both feeRekanan and hppJasa.
        val hidup = db.productionResultDao().selectByNoSpk(noSpk)
        val fee = hidup.sumOf { it.feeRekanan }
        // tglTerima is the greatest remaining date string and becomes null when blank or when no
        // results remain. hppBahan drops by this result's hppKain but never below zero, e.g.
        // 300000 - 120000 = 180000, while 100000 - 120000 gives 0.
        db.productionOrderDao().upsert(
            spk.copy(
                qtySelesai = hidup.sumOf { it.qty },
                qtyGagal = hidup.sumOf { it.qtyGagal },
                tglTerima = hidup.maxOfOrNull { it.tanggal.orEmpty() }?.ifBlank { null },
                hppBahan = (spk.hppBahan - hasil.hppKain).coerceAtLeast(0.0),
                feeRekanan = fee,
                hppJasa = fee,
                rowVersion = rowVersion,
                isSynced = isSynced,
            )
        )
    }
}
