package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Transaksi PPOB pascabayar (bayar tagihan) dari perangkat. */
@Entity(tableName = "MopulPostpaid")
data class MopulPostpaidEntity(
    @PrimaryKey val id: String = "",
    val tr_id: String? = null,
    val ref_id: String? = null,
    val code: String? = null,
    val hp: String? = null,
    val tr_name: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val price: Double? = null,
    val status: String? = null,
    val message: String? = null,
    val tgl_trx: String? = null,
    val isDeleted: Int = 0,
    val lastUpdated: Long = 0,
    val syncMasuk: Int = 1,
)
