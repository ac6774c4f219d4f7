package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Mekanik / teknisi bengkel dan servis. */
@Entity(tableName = "Mekanik")
data class MekanikEntity(
    @PrimaryKey val id: String = "",
    val userId: String? = null,
    val nama: String = "",
    val spesialisasi: String? = null,
    val tarifPerJam: Double = 0.0,
    val status: String = "AKTIF",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val deleted: Int = 0,
    val synced: Int = 1,
    val syncedMasuk: Int = 1,
)
