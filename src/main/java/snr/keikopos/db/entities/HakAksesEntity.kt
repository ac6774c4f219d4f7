package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Level akses; [permissions] daftar nama menu sebagai larik JSON string. */
@Entity(tableName = "HakAkses")
data class HakAksesEntity(
    @PrimaryKey val id: String = "",
    val level: String = "",
    val permissions: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
)
