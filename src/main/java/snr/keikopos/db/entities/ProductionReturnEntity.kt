/*
 * Room row for one return of finished goods from an SPK to a rekanan, indexed by noSpk so all
 * returns of one SPK can be found together. Rows are built either through the data-class
 * constructor or through the companion invoke, which accepts back-office argument names.
 * Versioning and sync state live in rowVersion, isDeleted and isSynced. The extra copy overload
 * changes only rowVersion.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Retur hasil SPK TITIP ke rekanan: [qty] pcs [kodeProduk] dengan klaim [nilaiKlaim]. */
@Entity(tableName = "ProductionReturn", indices = [Index("noSpk")])
data class ProductionReturnEntity(
    @PrimaryKey val id: String = "",
    val noRetur: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val rekananId: String? = null,
    val kodeProduk: String = "",
    val qty: Double = 0.0,
    val nilaiKlaim: Double = 0.0,
    val hppKainPcs: Double = 0.0,
    val feePcs: Double = 0.0,
    val sebab: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * Every invoke argument is required and passed through unchanged, so no constructor default
     * applies; for example qtyRetur 5.0 with versi 12 gives qty 5.0 and rowVersion 12.
     */
    companion object {
        /** Bentuk simpan back office: [qtyRetur] = qty, [createdBy] = userId, [versi] = rowVersion. */
        operator fun invoke(
            id: String, noRetur: String, noSpk: String, tanggal: String?, rekananId: String?, kodeProduk: String,
            qtyRetur: Double, nilaiKlaim: Double, hppKainPcs: Double, feePcs: Double, sebab: String?, keterangan: String?,
            createdBy: String?, versi: Long, isDeleted: Int, isSynced: Int,
        ): ProductionReturnEntity = ProductionReturnEntity(
            id = id, noRetur = noRetur, noSpk = noSpk, tanggal = tanggal, rekananId = rekananId,
            kodeProduk = kodeProduk, qty = qtyRetur, nilaiKlaim = nilaiKlaim, hppKainPcs = hppKainPcs, feePcs = feePcs,
            sebab = sebab, keterangan = keterangan, userId = createdBy, rowVersion = versi, isDeleted = isDeleted,
            isSynced = isSynced,
        )
    }

    /** Salinan dengan [lastUpdated] = rowVersion. */
    fun copy(lastUpdated: Long): ProductionReturnEntity = copy(rowVersion = lastUpdated)
}
