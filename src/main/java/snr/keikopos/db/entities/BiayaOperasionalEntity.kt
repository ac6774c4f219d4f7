package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Operating cost: [jumlah] paid as [tunai] and [nonTunai] (through [bank]), booked to [kodeAkun];
 * [tanggal] is "yyyy-MM-dd HH:mm:ss".
 */
@Entity(tableName = "BiayaOperasional")
data class BiayaOperasionalEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeBiaya: String? = null,
    val namaBiaya: String? = null,
    val jumlah: Double? = 0.0,
    val tunai: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val lokasi: String? = null,
    val kodeAkun: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)
