/*
 * Room row for one line of a stock split, indexed on noTrx so that all lines of one split can be
 * fetched by its number. Rows are built either with the generated constructor or, using
 * back-office argument names, through the companion invoke. The argument names in a call decide
 * which one it reaches.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Baris pecah stok: [jenis] `SUMBER` keluar dari stok, `HASIL` masuk ke stok, di [lokasi]. */
@Entity(tableName = "PecahStockDetail", indices = [Index("noTrx")])
data class PecahStockDetailEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val jenis: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subTotal: Double? = null,
    val lokasi: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
    val isSynced: Int = 1,
    val syncedMasukHost: Int = 1,
    val updatedAt: Long = 0,
) {
    /**
     * Maps headId to noTrx, seq to idx, idProduk to kodeBarang, totalNilai to subTotal, rowStatus
     * to isDeleted and pendingUploadUp to isSynced, storing each value as given. syncedMasukHost
     * stays 1 and updatedAt stays 0.
     */
    companion object {
        /** Bentuk simpan back office (kepala lewat [headId], urutan [seq], barang [idProduk]). */
        operator fun invoke(
            id: String, headId: String, seq: Int, jenis: String, tanggal: String?, idProduk: String?, nama: String?,
            hpp: Double?, qty: Double?, satuan: String?, totalNilai: Double?, lokasi: String?, rowVersion: Long,
            rowStatus: Int, pendingUploadUp: Int,
        ): PecahStockDetailEntity = PecahStockDetailEntity(
            id = id, noTrx = headId, idx = seq, jenis = jenis, tanggal = tanggal, kodeBarang = idProduk, namaBarang = nama,
            hpp = hpp, qty = qty, satuan = satuan, subTotal = totalNilai, lokasi = lokasi, isDeleted = rowStatus,
            rowVersion = rowVersion, isSynced = pendingUploadUp,
        )
    }
}
