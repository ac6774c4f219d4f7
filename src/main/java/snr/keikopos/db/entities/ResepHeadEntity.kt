package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kepala resep dokter (apotek). */
@Entity(tableName = "ResepHead")
data class ResepHeadEntity(
    @PrimaryKey val id: String = "",
    val noResep: String = "",
    val tglResep: String? = null,
    val namaDokter: String? = null,
    val sipDokter: String? = null,
    val alamatDokter: String? = null,
    val namaPasien: String? = null,
    val umurPasien: String? = null,
    val alamatPasien: String? = null,
    val teleponPasien: String? = null,
    val status: String = "AKTIF",
    val iter: Int = 0,
    val maxIter: Int = 0,
    val noTrxJual: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val serverId: String? = null,
    val syncError: String? = null,
    val synced: Int = 1,
    val updatedAt: Long = 0,
)
