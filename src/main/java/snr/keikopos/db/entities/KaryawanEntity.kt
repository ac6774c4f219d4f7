package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Master karyawan untuk penggajian (PPh 21 menurut [statusPtkp]). */
@Entity(tableName = "Karyawan")
data class KaryawanEntity(
    @PrimaryKey val id: String = "",
    val nama: String = "",
    val nik: String? = null,
    val npwp: String? = null,
    val jabatan: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val tanggalMasuk: String? = null,
    val statusPtkp: String? = null,
    val gajiPokok: Double? = 0.0,
    val aktif: Int? = 1,
    val keterangan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
) {
    /** Salinan dengan nama lain: [dihapus] = isDeleted, [updatedAt] = rowVersion, [isSyncedMasuk] = syncedMasukHost. */
    fun copy(
        aktif: Int? = this.aktif,
        rowVersion: Long = this.rowVersion,
        dihapus: Int? = null,
        updatedAt: Long? = null,
        isSyncedMasuk: Int? = null,
    ): KaryawanEntity = copy(
        aktif = aktif,
        rowVersion = updatedAt ?: rowVersion,
        isDeleted = dihapus ?: isDeleted,
        syncedMasukHost = isSyncedMasuk ?: syncedMasukHost,
    )
}
