package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Lokasi stok (toko, gudang); kode dipakai di kolom `lokasi` tabel stok dan dokumen. */
@Entity(tableName = "Lokasi")
data class LokasiEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
)
