package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A report defined on a device; [definisi] holds its definition as the device wrote it. */
@Entity(tableName = "CustomReport")
data class CustomReportEntity(
    @PrimaryKey val id: String = "",
    val nama: String = "",
    val definisi: String = "",
    val updatedAt: Long = 0L,
    val synced: Int = 0,
)
