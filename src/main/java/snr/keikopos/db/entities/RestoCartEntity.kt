package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Isi keranjang pesanan restoran yang belum dibayar. */
@Entity(tableName = "RestoCart")
data class RestoCartEntity(
    @PrimaryKey val id: String = "",
    val noOrder: String = "",
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 1,
    val updatedAt: Long = 0,
)
