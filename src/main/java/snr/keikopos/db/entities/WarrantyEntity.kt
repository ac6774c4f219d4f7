package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Garansi barang atau servis. */
@Entity(tableName = "Warranty")
data class WarrantyEntity(
    @PrimaryKey val id: String = "",
    val kodeBarang: String? = null,
    val serviceNoTrx: String? = null,
    val lamaGaransi: Int = 0,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val status: String = "AKTIF",
    val catatan: String? = null,
    val rowVersion: Long = 0,
    val startSyncAt: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val deletedFlag: Int = 0,
    val syncedFlag: Int = 1,
    val syncedMasukHost: Int = 1,
    val updatedAt: Long = 0,
)
