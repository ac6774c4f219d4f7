package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trPecahStock_AllInOne
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Restores a voided pecah stock transaction: its details and head are written back with isDeleted = 0
 * and the given versi.
 */
internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x7x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: PecahStockHeadEntity,
    private val versi: Long
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Read again inside the transaction: a request that ran first may have restored it already.
        if (db.pecahStockDao().selectHeadByNoTrx(noTrx)?.isDeleted == 0) return

        // Mengupdate Database masal
        val details = db.pecahStockDao().selectDetailsByNoTrx(noTrx)

        val mappedDetails_forRestore = details.map {
            it.copy(
                rowVersion = versi,
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        }

        // Copies of the same details marked isDeleted = 1 serve as the previous state, so the stock
        // routine sees each line moving from voided to active.
        val mappedDetails_forRestoreStock = details.map {
            it.copy(
                rowVersion = versi,
                isDeleted = 1,
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
        }
        // The details are saved as active before the stock routine runs, and the head is saved
        // only after it.
        db.pecahStockDao().upsertDetails(mappedDetails_forRestore)
        // Panggil fungsi kinerja stok
        trPecahStock_AllInOne(
            detailsBaru = mappedDetails_forRestore,
            detailsLama = mappedDetails_forRestoreStock,
            stockDao = db.stockDao(),
            barangDao = db.barangDao()
        )

        // Simpan Head/Header Transaksi
        val syncedMasukHost = RegistryService.isSyncedMasukHost(email)
        // The head keeps its own fields and takes only versi, isDeleted and isSynced.
        db.pecahStockDao().upsertHead(
            head.copy(
                rowVersion = versi,
                isDeleted = 0,
                isSynced = syncedMasukHost
            )
        )
    }
}
