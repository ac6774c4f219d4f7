/*
 * Soft-deletes one stock transfer identified by noTrx. It marks every detail and the head as
 * deleted under the row version versi. It passes deleted and old details to
 * trTransferStock_AllInOne, moves units back to their source location, and calls tsGerakBatch with
 * -1.0 for unit-less batch rows.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trTransferStock_AllInOne
import snr.keikopos.db.entities.TransferStockHeadEntity
import snr.keikopos.server.RegistryService

internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x6x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: TransferStockHeadEntity,
    private val versi: Long
) : suspend () -> Unit {

    override suspend fun invoke() {

            val dao = db.transferStockDao()
            // Read before the upsert, so later filters see each row's isDeleted state from before
            // this run.
            val oldDetails = dao.selectDetailsByNoTrx(noTrx)

            // mark every existing detail as deleted
            val deletedDetails = oldDetails.map {
                it.copy(
                    rowVersion = versi,
                    isDeleted = 1,
                    synchedMasukHost = RegistryService.isSyncedMasukHost(email)
                )
            }

            dao.upsertDetails(deletedDetails)

            trTransferStock_AllInOne(
                selected = deletedDetails,
                oldDetails = oldDetails,
                stockDao = db.stockDao(),
            )

            // 3) unit -> update lokasi + versi
            val unitDao = db.barangUnitDao()
            // Rows already deleted before this run are skipped, and only rows with a unit are
            // moved.
            oldDetails.filter { it.isDeleted == 0 && it.unitId != null }.forEach { d ->
                val unit = d.unitId!!
                // The detail's own source location wins; the head's value, via tsLokasi, is used
                // only when it is null.
                val lokasiAsal = d.lokasiAsal ?: tsLokasi(head.lokasiAsal)
                unitDao.updateLokasi(
                    unitId = unit,
                    kode = lokasiAsal,
                    versi = versi
                )
            }

            // 4) batch without unit -> reverse gerak
            oldDetails.filter { it.isDeleted == 0 && it.noBatch != null && it.unitId == null }.forEach { d ->
                tsGerakBatch(db, d, -1.0)
            }

            // 5) Delete head
            dao.upsertHead(
                head.copy(
                    rowVersion = versi,
                    isDeleted = 1,
                    synchedMasukHost = RegistryService.isSyncedMasukHost(email)
                )
            )

    }
}
