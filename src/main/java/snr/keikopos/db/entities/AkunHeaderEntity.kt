package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Header of accounts (the leading digits of a kodeAkun), under one [AkunGroupEntity]. */
@Entity(tableName = "AkunHeader")
data class AkunHeaderEntity(
    @PrimaryKey val id: Int = 0,
    val nama: String = "",
    val groupId: Int = 0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)
