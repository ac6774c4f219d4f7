package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Transaksi PPOB prabayar (isi ulang) yang dikirim ke penyedia. */
@Entity(tableName = "MopulPrepaid")
data class MopulPrepaidEntity(
    @PrimaryKey val id: String = "",
    val tr_id: String = "",
    val ref_id: String? = null,
    val tujuan: String? = null,
    val code: String? = null,
    val status: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val balance: Double? = null,
    val tgl_trx: String? = null,
    val userId: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 1,
)
