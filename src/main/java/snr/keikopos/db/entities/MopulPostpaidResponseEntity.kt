package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Jawaban penyedia atas pembayaran tagihan PPOB pascabayar. */
@Entity(tableName = "MopulPostpaidResponse")
data class MopulPostpaidResponseEntity(
    @PrimaryKey val id: String = "",
    val code: String? = null,
    val response: String? = null,
    val status: String? = null,
    val createdAt: Long = 0,
)
