package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kode promo registrasi yang sudah diklaim (registry). */
@Entity(tableName = "Promotion")
data class PromotionEntity(
    @PrimaryKey val kodePromo: String = "",
    val promoTipe: String? = null,
    val tanggalRegistrasi: String? = null,
    val tanggalExpired: String? = null,
)
