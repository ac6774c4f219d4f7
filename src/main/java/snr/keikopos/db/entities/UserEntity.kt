package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Operator toko; [level] menunjuk [HakAksesEntity.level]. */
@Entity(tableName = "Users")
data class UserEntity(
    @PrimaryKey val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
)
