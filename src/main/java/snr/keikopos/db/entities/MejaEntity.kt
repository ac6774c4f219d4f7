package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Meja restoran. */
@Entity(tableName = "Meja")
data class MejaEntity(
    @PrimaryKey val id: String = "",
    val nomor: String = "",
    val nama: String? = null,
    val kapasitas: Int = 0,
    val lokasi: String? = null,
    val status: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)
