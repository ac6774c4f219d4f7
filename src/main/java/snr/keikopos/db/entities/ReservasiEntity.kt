package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Reservasi meja restoran. */
@Entity(tableName = "Reservasi")
data class ReservasiEntity(
    @PrimaryKey val id: String = "",
    val namaTamu: String? = null,
    val telepon: String? = null,
    val mejaId: String? = null,
    val tanggal: String? = null,
    val jumlahTamu: Int = 0,
    val status: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val updatedAt: Long = 0,
)
