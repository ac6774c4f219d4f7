/*
 * Writes one StockSnapshot row for each live Stock row, dated with the given date. The id is built
 * from the date, the item code and the location, so running again for the same date replaces that
 * date's rows.
 */
package snr.keikopos.shared.stock

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockSnapshotEntity

/** Checkpoint stok bergulir: potret stok semua barang di semua lokasi sebagai stok awal periode. */
object StockRollingHelper {
    /**
     * Potret setiap baris Stock yang hidup (stok dan HPP tercatat saat ini) ke StockSnapshot bertanggal
     * [tanggal], id `SNAP-<tanggal>-<kode>-<lokasi>`; dipanggil lagi untuk tanggal yang sama menimpa potretnya.
     */
    suspend fun buatSnapshotSemuaLokasi(db: KeikoDatabase, tanggal: String) {
        // One timestamp is used for all rows of a run.
        val sekarang = System.currentTimeMillis()
        // Long.MIN_VALUE as the bound asks for every row; deleted rows are then filtered out.
        val potret = db.stockDao().selectAfter(Long.MIN_VALUE).filter { it.isDeleted == 0 }.map {
            StockSnapshotEntity(
                id = "SNAP-$tanggal-${it.kode}-${it.lokasi}",
                tanggal = tanggal,
                kodeBarang = it.kode,
                lokasi = it.lokasi,
                stok = it.stok,
                hpp = it.hpp,
                updatedAt = sekarang,
            )
        }
        // When there are no live rows, nothing is written.
        if (potret.isNotEmpty()) db.stockSnapshotDao().upsert(potret)
    }
}
