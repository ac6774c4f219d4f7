package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Mesin EDC / dompet digital; [noAccount] kode akun COA-nya. */
@Entity(tableName = "EDC")
data class EDCEntity(
    @PrimaryKey val id: String = "",
    val noAccount: String = "",
    val bank: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
