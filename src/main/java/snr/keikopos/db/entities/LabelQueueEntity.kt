package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Antrean cetak label harga: [qty] lembar label untuk barang [kodeBarang]. */
@Entity(tableName = "LabelQueue")
data class LabelQueueEntity(
    @PrimaryKey val id: String = "",
    val kodeBarang: String = "",
    val qty: Int = 1,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
