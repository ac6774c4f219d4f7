/*
 * Models a salary payment row and adds entry points that accept other column names: a back office
 * constructor and two copy overloads. Each overload ends by calling the generated data-class copy
 * with named arguments, so only the fields it maps change and all others are kept from the
 * receiver. The second overload has no default for synced. A call that names only rowVersion or
 * isDeleted therefore still resolves to the generated copy.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Pembayaran gaji ke satu karyawan; [potongBon] dipotong dari sisa kas bonnya. */
@Entity(tableName = "GajiBayar")
data class GajiBayarEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val jumlah: Double? = null,
    val potongBon: Double? = null,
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
    /**
     * Every parameter is required here, unlike the constructor, where each field has a default.
     * The result is the same as calling the constructor with metodeBayar = metode and every other
     * value under its own name.
     */
    companion object {
        /** Bentuk simpan back office: [metode] = metodeBayar. */
        operator fun invoke(
            id: String, noTrx: String, tanggal: String?, karyawanId: String?, namaKaryawan: String?, jumlah: Double?,
            potongBon: Double?, metode: String?, bank: String?, keterangan: String?, userId: String?, rowVersion: Long,
            isDeleted: Int, syncedMasukHost: Int, serverId: String?, syncError: String?,
        ): GajiBayarEntity = GajiBayarEntity(
            id = id, noTrx = noTrx, tanggal = tanggal, karyawanId = karyawanId, namaKaryawan = namaKaryawan,
            jumlah = jumlah, potongBon = potongBon, metodeBayar = metode, bank = bank, keterangan = keterangan,
            userId = userId, rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost,
            serverId = serverId, syncError = syncError,
        )
    }

    /** Salinan kiriman perangkat: [modified] = rowVersion. */
    fun copy(modified: Long, syncedMasukHost: Int = this.syncedMasukHost): GajiBayarEntity =
        copy(rowVersion = modified, syncedMasukHost = syncedMasukHost)

    /** Salinan dengan [synced] = syncedMasukHost. */
    fun copy(rowVersion: Long = this.rowVersion, isDeleted: Int = this.isDeleted, synced: Int): GajiBayarEntity =
        copy(rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = synced)
}
