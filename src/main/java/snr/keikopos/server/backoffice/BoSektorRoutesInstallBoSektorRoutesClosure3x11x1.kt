/*
 * Cancels one partner payment as a suspendable call. It stores the payment again with flag 1 and
 * the new versi, recomputes the SPK's paid total from the DAO sum, and then writes a cancellation
 * journal. The sum runs after the upsert, so it is read with the flagged row already in place.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionPaymentEntity

/**
 * Batalkan pembayaran rekanan: soft-delete pembayaran (flag = 1), hitung ulang total dibayar SPK,
 * lalu catat jurnal pembatalan.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x11x1(
    private val db: KeikoDatabase,
    private val bayar: ProductionPaymentEntity,
    private val versi: Long,
    private val isSynced: Int,
    private val noSpk: String,
    private val userId: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        db.productionPaymentDao().upsert(
            bayar.copy(
                versi = versi, flag = 1, isSynced = isSynced
            )
        )
        db.productionOrderDao().updateJasaDibayar(
            noSpk, db.productionPaymentDao().sumByNoSpk(noSpk).toDouble(), versi
        )
        // Accounts are seeded on every call, before the journal step reads the same
        // connectedAccountDao.
        BoProduksiJurnal.seedAccounts(db.connectedAccountDao())
        // versi is passed as the journal date, and the amount, account, jenis and pph23 are taken
        // from the original payment so the cancellation mirrors it.
        BoProduksiJurnal.createRekananPaymentCancelJournal(
            head = db.jurnalHeadDao(), detail = db.jurnalDetailDao(), connected = db.connectedAccountDao(),
            noSpk = noSpk, tanggal = versi, jumlah = bayar.jumlah, kodeAkunBayar = bayar.kodeAkunBayar,
            jenis = bayar.jenis, userId = userId, pph23 = bayar.pph23,
            entityId = bayar.id, isSynced = isSynced
        )
    }
}
