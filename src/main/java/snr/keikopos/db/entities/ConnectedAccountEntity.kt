package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Maps a posting function ([functionCode], such as KAS or HPP) to an account of the chart. */
@Entity(tableName = "ConnectedAccount")
data class ConnectedAccountEntity(
    @PrimaryKey val id: String = "",
    val functionCode: String = "",
    val kodeAkun: String = "",
    val keterangan: String = "",
    val rowVersion: Long = 0L,
    val isSynced: Int = 0,
    val serverId: String? = null,
)
