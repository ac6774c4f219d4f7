/*
 * Restores a deleted sales return. It re-reads the head by transaction number and stops if the
 * head is already active. Otherwise it re-applies the stock, unit/variant/batch and receivable
 * effects of the detail rows, then writes the head back with isDeleted 0.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyStockForReturJualUndelete
import snr.keikopos.db.dao.terapkanUnitVarianBatchReturJual
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.server.RegistryService

/** Kembalikan stok, unit/varian/batch dan piutang retur jual, lalu tandai head retur jual aktif kembali. */
internal class BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x4x1(
    private val tenantDb: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: ReturJualHeadEntity
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Read again inside the transaction: a request that ran first may have restored it already.
        if (tenantDb.returJualDao().selectHeadByNoTrx(noTrx)?.isDeleted == 0) return
        val detailRows = tenantDb.returJualDao().selectDetailsByNoTrx(noTrx)
        applyStockForReturJualUndelete(detailRows, tenantDb.stockDao())
        terapkanUnitVarianBatchReturJual(
            details = detailRows,
            barangUnitDao = tenantDb.barangUnitDao(),
            barangVarianDao = tenantDb.barangVarianDao(),
            batchStockDao = tenantDb.batchStockDao(),
            stockDao = tenantDb.stockDao()
        )
        terapkanPiutangReturJualRj(tenantDb, email, head, kurangi = true)
        val dao = tenantDb.returJualDao()
        // The sync flag is taken from the registry for this email at write time.
        val synced = RegistryService.isSyncedMasukHost(email)
        val now = System.currentTimeMillis()
        // rowVersion always rises: with head.rowVersion 5000 and a clock reading 4000 it becomes
        // 5001.
        dao.upsertHead(
            head.copy(
                isDeleted = 0,
                rowVersion = maxOf(now, head.rowVersion + 1L),
                isSynced = synced
            )
        )
    }
}
