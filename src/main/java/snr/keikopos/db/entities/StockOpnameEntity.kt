/*
 * Room row for one stock-opname line, comparing book stock with counted stock for one item at one
 * location. The companion invoke maps the screen's column names onto the stored fields. Several
 * sync flags plus isDraft and dirty record the row's save and sync state.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Satu baris stok opname: stok buku [sebelum], stok fisik [sekarang], [selisih] = sekarang - sebelum
 * yang ditambahkan ke stok barang di [lokasi].
 */
@Entity(tableName = "StockOpname")
data class StockOpnameEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val lokasi: String? = null,
    val sebelum: Double? = null,
    val sekarang: Double? = null,
    val selisih: Double? = null,
    val hpp: Double? = null,
    val subTotal: Double? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val isDraft: Int = 0,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
    val isSynced: Int = 1,
    val isSyncedMasuk: Int = 1,
    val syncedMasukHost: Int = 1,
    val synced: Int = 1,
    val dirty: Boolean = false,
) {
    /**
     * selisih and nilaiOpname are stored as passed and not derived here. For book 10.0 and counted
     * 7.0 the caller must supply selisih -3.0 itself. syncedMasuk is written to isSynced, and
     * lastUpdate becomes rowVersion. isSyncedMasuk, syncedMasukHost and synced keep 1, isDraft
     * keeps 0 and dirty stays false.
     */
    companion object {
        /** Bentuk simpan back office: stok buku, stok fisik dan nilai selisih dengan nama kolom layar. */
        operator fun invoke(
            id: String, noTrx: String, kodeBarang: String, kodeLokasi: String?, tanggal: String?, namaBarang: String?,
            stokSebelum: Double?, stokAktual: Double?, selisih: Double?, hpp: Double?, nilaiOpname: Double?, ket: String?,
            userId: String?, varianId: String?, noBatch: String?, unitId: String?, lastUpdate: Long, isDeleted: Int,
            syncedMasuk: Int,
        ): StockOpnameEntity = StockOpnameEntity(
            id = id, noTrx = noTrx, tanggal = tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang, lokasi = kodeLokasi,
            sebelum = stokSebelum, sekarang = stokAktual, selisih = selisih, hpp = hpp, subTotal = nilaiOpname,
            keterangan = ket, userId = userId, varianId = varianId, unitId = unitId, noBatch = noBatch,
            isDeleted = isDeleted, rowVersion = lastUpdate, isSynced = syncedMasuk,
        )
    }
}
