package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Group of account headers, under one [AkunCategoryEntity]. */
@Entity(tableName = "AkunGroup")
data class AkunGroupEntity(
    @PrimaryKey val id: Int = 0,
    val nama: String = "",
    val categoryId: Int = 0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)
