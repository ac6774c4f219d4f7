package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Pesanan restoran per meja. */
@Entity(tableName = "OrderRestoran")
data class OrderRestoranEntity(
    @PrimaryKey val id: String = "",
    val noOrder: String = "",
    val noMeja: String? = null,
    val tanggal: String? = null,
    val tipeOrder: String? = null,
    val namaPelayan: String? = null,
    val status: String? = null,
    val noTrx: String? = null,
    val total: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSyncedMasuk: Int = 1,
)
