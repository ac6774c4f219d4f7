package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Stok satu nomor batch (tanggal kedaluwarsa) dari satu barang di satu lokasi. */
@Entity(tableName = "BatchStock", indices = [Index("kodeBarang", "noBatch", "lokasi")])
data class BatchStockEntity(
    @PrimaryKey val id: String = "",
    val kodeBarang: String = "",
    val noBatch: String = "",
    val lokasi: String = "TK",
    /** yyyy-MM-dd. */
    val tglExpired: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
