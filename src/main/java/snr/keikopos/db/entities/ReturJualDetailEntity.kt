package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Baris retur penjualan: [qty] satuan dasar masuk kembali ke stok [lokasi]; [subHarga] = harga × qty.
 * [isDirty] 1 pada baris yang ditandai terhapus server karena hilang dari kiriman perangkat.
 */
@Entity(tableName = "ReturJualDetail", indices = [Index("noTrx"), Index("kodeBarang"), Index("tanggal")])
data class ReturJualDetailEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val subHarga: Double? = null,
    val keterangan: String? = null,
    val lokasi: String? = null,
    val noBatch: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val bkp: Int? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val isDirty: Int = 0,
)
