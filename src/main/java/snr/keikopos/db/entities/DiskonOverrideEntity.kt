package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Catatan kasir mengubah harga/diskon satu baris nota; [selisih] = nilai yang hilang. */
@Entity(tableName = "DiskonOverride", indices = [Index("createdAt")])
data class DiskonOverrideEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val userId: String? = null,
    val hargaAsli: Double = 0.0,
    val hargaBaru: Double = 0.0,
    val discAsli: Double = 0.0,
    val discBaru: Double = 0.0,
    val selisih: Double = 0.0,
    val alasan: String = "",
    /** yyyy-MM-dd HH:mm:ss. */
    val createdAt: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
