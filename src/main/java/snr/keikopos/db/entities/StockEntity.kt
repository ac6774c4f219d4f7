package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Stok satu barang di satu lokasi; id = kode + lokasi ("123TK"). [stok] adalah saldo berjalan,
 * kolom gerak (beli, jual, ...) adalah jumlah kumulatif tiap jenis dokumen (lihat `gerak`).
 * [stokVal] = stok × hpp.
 */
@Entity(tableName = "Stock", indices = [Index("kode"), Index("kode", "lokasi"), Index("rowVersion")])
data class StockEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val lokasi: String = "TK",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double = 0.0,
    val lastHpp: Double? = null,
    val awal: Double = 0.0,
    val beli: Double = 0.0,
    val jual: Double = 0.0,
    val returBeli: Double = 0.0,
    val returJual: Double = 0.0,
    /** Selisih opname (bertanda). */
    val opname: Double = 0.0,
    /** Transfer masuk dikurangi transfer keluar. */
    val transfer: Double = 0.0,
    /** Hasil pecah dikurangi sumber pecah. */
    val pecah: Double = 0.0,
    /** Hasil produksi yang masuk. */
    val produksi: Double = 0.0,
    /** Pemakaian stok dan bahan produksi yang keluar. */
    val pakai: Double = 0.0,
    val tanggalUpdate: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val stok: Double = 0.0,
    val stokVal: Double = 0.0,
    val tipeProduk: String? = null,
    val rowVersion: Long = 0L,
)
