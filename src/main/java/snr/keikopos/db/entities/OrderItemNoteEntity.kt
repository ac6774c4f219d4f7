package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Catatan dapur untuk satu item pesanan restoran. */
@Entity(tableName = "OrderItemNote")
data class OrderItemNoteEntity(
    @PrimaryKey val id: String = "",
    val noOrder: String = "",
    val kodeBarang: String? = null,
    val catatan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val updatedAt: Long = 0,
)
