package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One debet/kredit line of the journal [headId]; [idx] orders the lines. */
@Entity(tableName = "JurnalDetail", indices = [Index("headId"), Index("kodeAkun")])
data class JurnalDetailEntity(
    @PrimaryKey val id: String = "",
    val headId: String = "",
    val idx: Int = 0,
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = "",
    val isDeleted: Int = 0,
    val rowVersion: Long = 0L,
    val isSynced: Int = 0,
)
