package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertTransferStockWithTriggers
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity

internal class BoTransferStockRoutesInstallBoTransferStockRoutesClosure1x5x1(
    private val lama: TransferStockHeadEntity?,
    private val db: KeikoDatabase,
    private val noTrx: String,
    private val details: List<TransferStockDetailEntity>,
    private val head: TransferStockHeadEntity,
    private val lokasiAsal: String,
    private val versi: Long,
    private val lokasiTujuan: String
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Restore state existing sebelum overwrite:
        // 1. Unit yang ada di lama tapi tidak di detail baru → revert lokasi ke lokasiAsal
        // 2. Semua batch yang ada di lama → revert stok (reverse), lalu diterapkan ulang dari detail baru
        if (lama != null) {
            // Old details must be read before the upsert below overwrites them, or the removed
            // rows could no longer be found and reverted.
            val lamaDetails = db.transferStockDao().selectDetailsByNoTrx(noTrx)
            // A unit row counts as removed when its id is absent from the new details; a unit's changed
            // content under the same id is not reverted here.
            val idBaru = details.map { it.id }.toSet()
            val unitDao = db.barangUnitDao()

            // Revert unit yang dihapus dari list
            lamaDetails.filter { it.isDeleted == 0 && it.unitId != null }
                .forEach { d ->
                    if (d.id !in idBaru) {
                        // The row's own lokasiAsal takes precedence and the header's lokasiAsal is
                        // only the fallback when it is null.
                        unitDao.updateLokasi(
                            d.unitId!!, d.lokasiAsal ?: lokasiAsal, versi
                        )
                    }
                }
            // Revert semua batch lama (yang dipertahankan digerakkan ulang di bawah)
            lamaDetails.filter { it.isDeleted == 0 && it.noBatch != null && it.unitId == null }
                .forEach { d ->
                    tsGerakBatch(db, d, -1.0)
                }
        }

        // TRIGGER (3) UPDATE — Upsert + trigger auto
        upsertTransferStockWithTriggers(head, details, db.transferStockDao(), db.stockDao())

        // TRIGGER (1) UNIT — update lokasi unit yang ada di detail final
        val unitDao = db.barangUnitDao()
        // Every unit in the final list is set to lokasiTujuan, whether it is new or was already
        // present.
        details.filter { it.unitId != null }.forEach { d ->
            unitDao.updateLokasi(d.unitId!!, lokasiTujuan, versi)
        }

        // TRIGGER (2) BATCH — gerak batch dengan faktor +1
        details.filter { it.noBatch != null && it.unitId == null }.forEach { d ->
            tsGerakBatch(db, d, +1.0)
        }
    }
}
