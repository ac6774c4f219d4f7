package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Satu setelan toko `kode` = `nilai`; [updatedAtModulSumber] modul yang terakhir menulisnya. */
@Entity(tableName = "SettingToko")
data class SettingTokoEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nilai: String = "",
    val keterangan: String? = null,
    val updatedAtModulSumber: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
