package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kepala pemakaian stok (barang dipakai sendiri, bukan dijual). */
@Entity(tableName = "StockUseHead")
data class StockUseHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
    val isDirty: Int = 0,
    val isSynced: Int = 1,
    val synced: Int = 1,
    val syncedMasuk: Int = 1,
    val updatedAt: Long = 0,
)
