package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Closing balance of one account for a closed period ([bulan]/[tahun]), on its normal side. */
@Entity(tableName = "SaldoAkun")
data class SaldoAkunEntity(
    @PrimaryKey val id: String = "",
    val kodeAkun: String = "",
    val bulan: Int = 0,
    val tahun: Int = 0,
    val saldo: Double = 0.0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
