/*
 * Room row for one fee payment to a partner on an SPK, indexed on noSpk; jenis defaults to
 * CICILAN. A companion invoke takes back-office names. An extra copy changes only the sync flag,
 * the version and the deletion state, using alias names. Its body names rowVersion, so it reaches
 * the generated copy.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Pembayaran jasa rekanan SPK TITIP: [jenis] DP atau CICILAN, [pph23] dipotong dari [jumlah]. */
@Entity(tableName = "ProductionPayment", indices = [Index("noSpk")])
data class ProductionPaymentEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val pphRate: Double = 0.0,
    val jenis: String = "CICILAN",
    val kodeAkunBayar: String = "",
    val metodeBayar: String? = null,
    val bukti: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * dibuatOleh fills userId, versi fills rowVersion and flag fills isDeleted. In the copy below,
     * rowVersion is the first non-null of versi and updatedAt, and otherwise stays unchanged.
     * flag, when given, replaces isDeleted: copy(isSynced = 0, versi = 7) stores version 7 and
     * keeps isDeleted.
     */
    companion object {
        /** Bentuk simpan back office: [dibuatOleh] = userId, [versi] = rowVersion, [flag] = isDeleted. */
        operator fun invoke(
            id: String, noSpk: String, tanggal: String?, jumlah: Double, pph23: Double, pphRate: Double, jenis: String,
            kodeAkunBayar: String, metodeBayar: String?, bukti: String?, keterangan: String?, dibuatOleh: String?,
            versi: Long, flag: Int, isSynced: Int,
        ): ProductionPaymentEntity = ProductionPaymentEntity(
            id = id, noSpk = noSpk, tanggal = tanggal, jumlah = jumlah, pph23 = pph23, pphRate = pphRate, jenis = jenis,
            kodeAkunBayar = kodeAkunBayar, metodeBayar = metodeBayar, bukti = bukti, keterangan = keterangan,
            userId = dibuatOleh, rowVersion = versi, isDeleted = flag, isSynced = isSynced,
        )
    }

    /** Salinan dengan nama lain: [versi]/[updatedAt] = rowVersion, [flag] = isDeleted. */
    fun copy(
        isSynced: Int = this.isSynced,
        versi: Long? = null,
        updatedAt: Long? = null,
        flag: Int? = null,
    ): ProductionPaymentEntity =
        copy(rowVersion = versi ?: updatedAt ?: rowVersion, isDeleted = flag ?: isDeleted, isSynced = isSynced)
}
