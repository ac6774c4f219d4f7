package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Account category, such as AKTIVA, PASSIVA, PENDAPATAN or BIAYA. */
@Entity(tableName = "AkunCategory")
data class AkunCategoryEntity(
    @PrimaryKey val id: Int = 0,
    val nama: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)
