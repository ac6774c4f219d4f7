package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Baris pemakaian stok. */
@Entity(tableName = "StockUseDetail", indices = [Index("noTrx")])
data class StockUseDetailEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val lokasi: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)
