package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Akun of the chart of accounts. [kodeAkun] is "{headerId}{suffix 4 digit}"; [normalPost] is
 * "Debet" or "Kredit"; [saldoAwal] is the opening balance on the side of [normalPost].
 */
@Entity(tableName = "Akun")
data class AkunEntity(
    @PrimaryKey val kodeAkun: String = "",
    val headerId: Int = 0,
    val nama: String = "",
    val normalPost: String = "Debet",
    val saldoAwal: Double = 0.0,
    val isBalanceSheet: Int = 0,
    val isIncomeStatement: Int = 0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)
