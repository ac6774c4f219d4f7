package snr.keikopos.db.entities

import androidx.room.Entity

/** Closing state of one accounting month; [tglTutup] is the closing time in epoch millis. */
@Entity(tableName = "periodStatus", primaryKeys = ["tahun", "bulan"])
data class PeriodStatusEntity(
    val bulan: Int = 0,
    val tahun: Int = 0,
    val isClosed: Int = 0,
    val tglTutup: Long? = null,
)
