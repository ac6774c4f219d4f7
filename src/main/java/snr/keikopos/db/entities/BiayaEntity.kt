package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Akun biaya; [kode] kode akun COA-nya. */
@Entity(tableName = "Biaya")
data class BiayaEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
