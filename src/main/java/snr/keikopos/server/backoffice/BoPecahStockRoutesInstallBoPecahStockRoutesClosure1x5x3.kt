package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertPecahStockWithTriggers
import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity

/**
 * Simpan head + detail pecah stok.
 *
 * lama == null  -> transaksi baru: pakai [upsertPecahStockWithTriggers].
 * lama != null  -> edit transaksi lama: upsert head lalu detail langsung lewat DAO.
 */
internal class BoPecahStockRoutesInstallBoPecahStockRoutesClosure1x5x3(
    private val lama: PecahStockHeadEntity?,
    private val head: PecahStockHeadEntity,
    private val details: List<PecahStockDetailEntity>,
    private val db: KeikoDatabase
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (lama == null) {
            // New transactions go through the trigger-aware upsert, which also receives the stock
            // and barang DAOs.
            upsertPecahStockWithTriggers(
                head = head,
                details = details,
                pecahStockDao = db.pecahStockDao(),
                stockDao = db.stockDao(),
                barangDao = db.barangDao()
            )
        } else {
            // Edits write head and details directly through the DAO, without the stock and barang
            // DAOs used for new transactions.
            db.pecahStockDao().upsertHead(head)
            db.pecahStockDao().upsertDetails(details)
        }
    }
}
