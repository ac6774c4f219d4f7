package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Journal head. [tanggal] is "yyyy-MM-dd HH:mm:ss"; auto journals ([isAuto] = 1) come from
 * processing the transactions of a day ([sourceId] "BATCH_yyyy-MM-dd") or from production.
 */
@Entity(tableName = "JurnalHead", indices = [Index("tanggal"), Index("noTrx")])
data class JurnalHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val jenisTrx: String = "",
    val nominal: Double = 0.0,
    val keterangan: String = "",
    val sourceTable: String = "",
    val sourceId: String = "",
    val isPosted: Int = 1,
    val isAuto: Int = 0,
    val isDeleted: Int = 0,
    val userId: String = "",
    val rowVersion: Long = 0L,
    val isSynced: Int = 0,
)
