package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cash received on account [kodeAkun]; [tanggal] is "yyyy-MM-dd HH:mm:ss". */
@Entity(tableName = "KasMasuk")
data class KasMasukEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeAkun: String? = null,
    val jumlah: Double = 0.0,
    val keterangan: String = "",
    val userId: String = "",
    val lokasi: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)
