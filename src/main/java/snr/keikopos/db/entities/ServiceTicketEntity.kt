/*
 * Room row for a customer service ticket carrying status, estimates, part and labour totals and
 * sync markers. It adds read-only totals derived from the two stored nominal columns.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Tiket servis perangkat pelanggan. */
@Entity(tableName = "ServiceTicket")
data class ServiceTicketEntity(
    @PrimaryKey val id: String = "",
    val noTicket: String = "",
    val deviceId: String? = null,
    val status: String = "DITERIMA",
    val estimasiBiaya: Double? = null,
    val estimasiSelesai: String? = null,
    val totalNominalPart: Double = 0.0,
    val totalNominalJasa: Double = 0.0,
    val totalEstimasiAkhir: Double = 0.0,
    val teknisi: String? = null,
    val catatan: String? = null,
    val tglMasuk: String? = null,
    val tglSelesai: String? = null,
    val noTrx: String? = null,
    val mekanikId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val serverId: String? = null,
    val syncError: String? = null,
    val synced: Int = 1,
    val isSyncedMasuk: Int = 1,
    val version: Long = 0,
) {
    /**
     * Has no backing field, so it stores nothing and always reads the current totalNominalPart.
     */
    val totalPart: Double get() = totalNominalPart
    /**
     * Same for totalNominalJasa; with part 150000.0 and labour 50000.0, totalBiaya returns
     * 200000.0.
     */
    val totalJasa: Double get() = totalNominalJasa

    /** Biaya servis: suku cadang ditambah jasa. */
    val totalBiaya: Double get() = totalNominalPart + totalNominalJasa
}
