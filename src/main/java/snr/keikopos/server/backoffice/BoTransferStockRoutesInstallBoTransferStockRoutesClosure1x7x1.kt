package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.trTransferStock_AllInOne
import snr.keikopos.db.entities.TransferStockHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Pulihkan semua detail item dan pergerakan stok.
 */
internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x7x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val email: String,
    private val head: TransferStockHeadEntity,
    private val versi: Long
) : suspend () -> Unit {

    /**
     * Restores one transfer by noTrx: details, stock movements, unit locations, batch locations,
     * then the head. Every rewritten row gets the same versi, isDeleted 0 and the isSynced value
     * for email.
     */
    override suspend fun invoke() {
        val details = db.transferStockDao().selectDetailsByNoTrx(noTrx)

        // Pulihkan kehadiran detail
        val restored = details.map { d ->
            d.copy(
                rowVersion = versi,
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        }
        // The unchanged details are still held in details, which trTransferStock_AllInOne below
        // takes as previousDetails alongside the rewritten copies.
        db.transferStockDao().upsertDetails(restored)

        // Pulihkan kembali pergerakan stok
        trTransferStock_AllInOne(
            details = restored,
            previousDetails = details,
            stockDao = db.stockDao()
        )

        // Pulihkan lokasi barang unit
        val barangUnitDao = db.barangUnitDao()
        // Rows with a unitId only move that unit's location and are excluded from the batch pass
        // below. A missing row lokasiTujuan falls back to the head's.
        restored.filter { it.unitId != null }.forEach { d ->
            barangUnitDao.updateLokasi(
                unitId = d.unitId!!,
                kode = d.lokasiTujuan ?: tsLokasi(head.lokasiTujuan),
                versi = versi
            )
        }

        // Pulihkan lokasi bets
        restored.filter { it.noBatch != null && it.unitId == null }.forEach { d ->
            tsGerakBatch(
                db = db,
                d = d,
                faktor = +1.0  // restore = arah positif
            )
        }

        // Perbarui head
        db.transferStockDao().upsertHead(
            head.copy(
                rowVersion = versi,
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
        )
    }
}
