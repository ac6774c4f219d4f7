package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Rekanan produksi (penjahit/pemroses titip) untuk SPK TITIP. */
@Entity(tableName = "Rekanan")
data class RekananEntity(
    @PrimaryKey val id: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val kontak: String? = null,
    val jenisProses: String? = null,
    val npwp: String? = null,
    val keterangan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val aktif: Int = 1,
) {
    /** Salinan dengan nama lain: [deleted] = isDeleted, [lastSyncedAt] = rowVersion. */
    fun copy(
        aktif: Int = this.aktif,
        rowVersion: Long = this.rowVersion,
        syncedMasukHost: Int = this.syncedMasukHost,
        deleted: Int? = null,
        lastSyncedAt: Long? = null,
    ): RekananEntity = copy(
        aktif = aktif,
        rowVersion = lastSyncedAt ?: rowVersion,
        isDeleted = deleted ?: isDeleted,
        syncedMasukHost = syncedMasukHost,
    )
}
