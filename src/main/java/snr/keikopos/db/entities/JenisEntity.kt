package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Jenis (golongan) barang. */
@Entity(tableName = "Jenis")
data class JenisEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
)
