package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.sinkronkanProduksiKeStok
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Memulihkan satu SPK beserta baris materi pakai dan hasil produksi yang terhapus,
 * lalu menyinkronkan ulang stok produk hasilnya.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x23x1(
    private val db: KeikoDatabase,
    private val spk: ProductionOrderEntity,
    private val versi: Long,
    private val isSynced: Int
) : suspend () -> Unit {

    /**
     * Each row is written back with the same versi and isSynced as the SPK header, so the header
     * and its children share one version. The header is restored first; an exception midway leaves
     * it restored but some children still deleted.
     */
    override suspend fun invoke() {
        // --- SPK (update header + versi + flag sinkron)
        db.productionOrderDao().upsert(
            spk.copy(versi = versi, isDeleted = 0, isSynced = isSynced)
        )

        // --- MATERI PAKAI — pulihkan semua baris terhapus untuk noSpk ini
        //     dengan versi dan flag sinkron yang sama
        db.productionMaterialUseDao().selectAfter(0L)
            .filter { it.noSpk == spk.noSpk && it.isDeleted == 1 }
            .forEach { row ->
                db.productionMaterialUseDao().upsert(
                    row.copy(versi = versi, isDeleted = 0, isSynced = isSynced)
                )
            }

        // --- HASIL RECORD — sama: pulihkan semua baris terhapus
        val resultRows = db.productionResultDao().selectAfter(0L)
            .filter { it.noSpk == spk.noSpk && it.isDeleted == 1 }

        // Only result rows that were deleted are restored and resynced here; material-use rows
        // restored above don't trigger a stock resync. If no result rows were deleted, the stock
        // loop below does nothing.
        resultRows.forEach { row ->
            db.productionResultDao().upsert(
                row.copy(versi = versi, isDeleted = 0, isSynced = isSynced)
            )
        }

        // Distinct pair (kodeProduk, kodeLokasi) agar stok dihitung ulang sekali per pasangan
        resultRows
            .map { it.kodeProduk to it.kodeLokasi }
            .distinct()
            .forEach { (kodeProductId, kodeLokasi) ->
                sinkronkanProduksiKeStok(db, kodeProductId, kodeLokasi)
            }
    }
}
