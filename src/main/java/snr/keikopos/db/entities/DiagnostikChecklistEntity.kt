package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Butir pemeriksaan awal perangkat pada tiket servis. */
@Entity(tableName = "DiagnostikChecklist")
data class DiagnostikChecklistEntity(
    @PrimaryKey val id: String = "",
    val noTicket: String = "",
    val item: String? = null,
    val hasil: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val syncedMasuk: Int = 1,
)
