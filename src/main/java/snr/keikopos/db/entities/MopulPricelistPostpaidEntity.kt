package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Katalog produk PPOB pascabayar dari penyedia. */
@Entity(tableName = "MopulPricelistPostpaid")
data class MopulPricelistPostpaidEntity(
    @PrimaryKey val id: String = "",
    val code: String = "",
    val nama: String? = null,
    val type: String? = null,
    val status: Long = 0,
)
