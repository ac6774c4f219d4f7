/*
 * Holds one employee's line in a payroll, indexed by noTrx so it can be gathered under its
 * GajiHead, along with a back office constructor and a copy overload that accept other column
 * names. None of these compute bruto, neto or sisa; the amounts are stored exactly as passed. In
 * the copy overload, a null alias means the value was not given. syncedAt, when present, replaces
 * rowVersion. For the sync flag, isSynced takes precedence over syncedToCloud, which takes
 * precedence over the current syncedMasukHost.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Baris gaji satu karyawan dalam daftar gaji [noTrx]: [bruto] = gajiPokok + tunjangan,
 * [neto] = bruto - potongan - pph21, [sisa] = neto - [dibayar].
 */
@Entity(tableName = "GajiDetail", indices = [Index("noTrx")])
data class GajiDetailEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val karyawanId: String? = null,
    val namaKaryawan: String? = null,
    val nik: String? = null,
    val npwp: String? = null,
    val jabatan: String? = null,
    val gajiPokok: Double? = null,
    val tunjangan: Double? = null,
    val potongan: Double? = null,
    val bruto: Double? = null,
    val pph21: Double? = null,
    val neto: Double? = null,
    val dibayar: Double? = null,
    val sisa: Double? = null,
    val keterangan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val serverId: String? = null,
    val syncError: String? = null,
) {
    /**
     * Beyond the renames in its note, noUrut maps to idx, tglTrx to tanggal and potonganLain to
     * potongan. All 23 parameters are required, so nullable amounts must be passed explicitly. For
     * the copy below, copy(rowVersion = 5, syncedAt = 9) stores rowVersion 9, because syncedAt
     * wins. Likewise, copy(isSynced = 0, syncedToCloud = 1) stores syncedMasukHost 0. Such calls
     * can only resolve to the overload, since the generated copy has no parameters with those
     * names.
     */
    companion object {
        /** Bentuk simpan back office: [totalGaji] = bruto, [gajiNeto] = neto, [sp10] = dibayar, [sisaBayar] = sisa. */
        operator fun invoke(
            id: String, noTrx: String, noUrut: Int, tglTrx: String?, karyawanId: String?, namaKaryawan: String?,
            nik: String?, npwp: String?, jabatan: String?, gajiPokok: Double?, tunjangan: Double?, potonganLain: Double?,
            totalGaji: Double?, pph21: Double?, gajiNeto: Double?, sp10: Double?, sisaBayar: Double?, keterangan: String?,
            rowVersion: Long, isDeleted: Int, syncedMasukHost: Int, serverId: String?, syncError: String?,
        ): GajiDetailEntity = GajiDetailEntity(
            id = id, noTrx = noTrx, idx = noUrut, tanggal = tglTrx, karyawanId = karyawanId, namaKaryawan = namaKaryawan,
            nik = nik, npwp = npwp, jabatan = jabatan, gajiPokok = gajiPokok, tunjangan = tunjangan,
            potongan = potonganLain, bruto = totalGaji, pph21 = pph21, neto = gajiNeto, dibayar = sp10, sisa = sisaBayar,
            keterangan = keterangan, rowVersion = rowVersion, isDeleted = isDeleted, syncedMasukHost = syncedMasukHost,
            serverId = serverId, syncError = syncError,
        )
    }

    /** Salinan dengan nama lain: [syncedAt] = rowVersion, [isSynced]/[syncedToCloud] = syncedMasukHost. */
    fun copy(
        isDeleted: Int = this.isDeleted,
        rowVersion: Long = this.rowVersion,
        syncedAt: Long? = null,
        isSynced: Int? = null,
        syncedToCloud: Int? = null,
    ): GajiDetailEntity = copy(
        isDeleted = isDeleted,
        rowVersion = syncedAt ?: rowVersion,
        syncedMasukHost = isSynced ?: syncedToCloud ?: syncedMasukHost,
    )
}
