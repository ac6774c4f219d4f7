/*
 * Stores the payroll head for one period, with a back office constructor and a copy overload that
 * translate other column names. The constructor puts totalGajiPokok into totalBruto, so whatever
 * the caller totals under that name becomes the stored bruto. Nothing here sums GajiDetail rows;
 * every total is taken as given. In copy, leaving out sisa or status keeps the receiver's
 * totalSisa and statusBayar. The aliases override the real columns: copy(syncedMasukHost = 0,
 * syncedToCloud = 1) stores 1, and syncedAt = 7 replaces any rowVersion passed.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Daftar gaji satu [periode] (`yyyy-MM`): total dari barisnya di GajiDetail dengan [noTrx] yang sama. */
@Entity(tableName = "GajiHead")
data class GajiHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val periode: String = "",
    val tanggal: String? = null,
    val totalBruto: Double? = null,
    val totalTunjangan: Double? = null,
    val totalPotongan: Double? = null,
    val totalPph: Double? = null,
    val totalNeto: Double? = null,
    val totalDibayar: Double? = null,
    val totalSisa: Double? = null,
    val statusBayar: String? = null,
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
     * All 21 parameters are required and positional. Several differ from the field they fill:
     * idTrx goes to id, idPeriode to periode, tglTrx to tanggal, totalPotonganLain to
     * totalPotongan, totalPph21 to totalPph, sisaBayar to totalSisa, status to statusBayar and ket
     * to keterangan.
     */
    companion object {
        /** Bentuk simpan back office: [sp10] = totalDibayar, [apar]/[hutangHarian] = metode bayar/bank. */
        operator fun invoke(
            idTrx: String, noTrx: String, idPeriode: String, tglTrx: String?, totalGajiPokok: Double?,
            totalTunjangan: Double?, totalPotonganLain: Double?, totalPph21: Double?, totalNeto: Double?, sp10: Double?,
            sisaBayar: Double?, status: String?, apar: String?, hutangHarian: String?, ket: String?, userId: String?,
            rowVersion: Long, isDeleted: Int, syncedMasukHost: Int, serverId: String?, syncError: String?,
        ): GajiHeadEntity = GajiHeadEntity(
            id = idTrx, noTrx = noTrx, periode = idPeriode, tanggal = tglTrx, totalBruto = totalGajiPokok,
            totalTunjangan = totalTunjangan, totalPotongan = totalPotonganLain, totalPph = totalPph21,
            totalNeto = totalNeto, totalDibayar = sp10, totalSisa = sisaBayar, statusBayar = status, metodeBayar = apar,
            bank = hutangHarian, keterangan = ket, userId = userId, rowVersion = rowVersion, isDeleted = isDeleted,
            syncedMasukHost = syncedMasukHost, serverId = serverId, syncError = syncError,
        )
    }

    /**
     * Salinan dengan nama lain: [sisa] = totalSisa, [status] = statusBayar, [syncedAt] = rowVersion,
     * [isSynced]/[syncedToCloud] = syncedMasukHost.
     */
    fun copy(
        isDeleted: Int = this.isDeleted,
        rowVersion: Long = this.rowVersion,
        totalDibayar: Double? = this.totalDibayar,
        syncedMasukHost: Int = this.syncedMasukHost,
        sisa: Double? = totalSisa,
        status: String? = statusBayar,
        syncedAt: Long? = null,
        isSynced: Int? = null,
        syncedToCloud: Int? = null,
    ): GajiHeadEntity = copy(
        isDeleted = isDeleted,
        rowVersion = syncedAt ?: rowVersion,
        totalDibayar = totalDibayar,
        totalSisa = sisa,
        statusBayar = status,
        syncedMasukHost = isSynced ?: syncedToCloud ?: syncedMasukHost,
    )
}
