package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Draft transaksi back office yang belum disimpan, satu per [jenis] dan [userId]. */
@Entity(tableName = "TempTransaksi")
data class TempTransaksiEntity(
    @PrimaryKey val id: String = "",
    val jenis: String = "",
    val noTrx: String = "",
    val userId: String = "",
    val headJson: String = "",
    val detailsJson: String = "",
    val extraJson: String? = null,
    val updatedAt: Long = 0,
)
