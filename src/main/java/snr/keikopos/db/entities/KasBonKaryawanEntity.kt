package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kas bon (pinjaman) karyawan; dilunasi lewat potongan pembayaran gaji. */
@Entity(tableName = "KasBonKaryawan")
data class KasBonKaryawanEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val jumlah: Double? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val serverId: String? = null,
    val syncError: String? = null,
) {
    /** Salinan dengan nama lain: [updatedAt] = rowVersion, [isSynced]/[isSyncedMasuk] = syncedMasukHost. */
    fun copy(
        isDeleted: Int = this.isDeleted,
        rowVersion: Long = this.rowVersion,
        updatedAt: Long? = null,
        isSynced: Int? = null,
        isSyncedMasuk: Int? = null,
    ): KasBonKaryawanEntity = copy(
        isDeleted = isDeleted,
        rowVersion = updatedAt ?: rowVersion,
        syncedMasukHost = isSynced ?: isSyncedMasuk ?: syncedMasukHost,
    )
}
