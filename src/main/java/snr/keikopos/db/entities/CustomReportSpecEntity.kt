package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One part of the specification of the custom report [reportId]. */
@Entity(tableName = "CustomReportSpec")
data class CustomReportSpecEntity(
    @PrimaryKey val id: String = "",
    val reportId: String = "",
    val definisi: String = "",
    val updatedAt: Long = 0L,
    val synced: Int = 0,
)
