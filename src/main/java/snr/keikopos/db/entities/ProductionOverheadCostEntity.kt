/*
 * Room row for one overhead cost of an SPK, indexed on noSpk; labelBeban returns nama for use as a
 * journal label. Two companion invoke forms, told apart by argument names, build the row. A
 * one-argument copy sets rowVersion from a value named updatedAt; its body names rowVersion, so it
 * reaches the generated copy rather than itself.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Biaya overhead [nama] sebesar [biaya] untuk SPK [noSpk], dibayar dari akun [kodeAkunBayar] secara [metodeBayar]. */
@Entity(tableName = "ProductionOverheadCost", indices = [Index("noSpk")])
data class ProductionOverheadCostEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val nama: String = "",
    val biaya: Double = 0.0,
    val kodeAkunBayar: String = "",
    val tanggal: String? = null,
    val userId: String? = null,
    val metodeBayar: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /** Nama biaya sebagai label jurnal. */
    val labelBeban: String get() = nama

    /**
     * The edit form maps jenisAkunBayar to metodeBayar and versi to rowVersion. The running-order
     * form maps namaOverhead to nama and has no payment-method parameter, so metodeBayar stays
     * null on the rows it builds. Neither form has defaults, so every listed value must be passed.
     */
    companion object {
        /** Bentuk simpan edit SPK: [jenisAkunBayar] = metodeBayar, [versi] = rowVersion. */
        operator fun invoke(
            id: String, noSpk: String, nama: String, biaya: Double, kodeAkunBayar: String, tanggal: String?,
            userId: String?, jenisAkunBayar: String?, versi: Long, isDeleted: Int, isSynced: Int,
        ): ProductionOverheadCostEntity = ProductionOverheadCostEntity(
            id = id, noSpk = noSpk, nama = nama, biaya = biaya, kodeAkunBayar = kodeAkunBayar, tanggal = tanggal,
            userId = userId, metodeBayar = jenisAkunBayar, rowVersion = versi, isDeleted = isDeleted, isSynced = isSynced,
        )

        /** Bentuk simpan overhead SPK berjalan: [namaOverhead] = nama. */
        operator fun invoke(
            id: String, noSpk: String, namaOverhead: String, biaya: Double, kodeAkunBayar: String, tanggal: String?,
            userId: String?, rowVersion: Long, isDeleted: Int, isSynced: Int,
        ): ProductionOverheadCostEntity = ProductionOverheadCostEntity(
            id = id, noSpk = noSpk, nama = namaOverhead, biaya = biaya, kodeAkunBayar = kodeAkunBayar, tanggal = tanggal,
            userId = userId, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
        )
    }

    /** Salinan dengan [updatedAt] = rowVersion. */
    fun copy(updatedAt: Long): ProductionOverheadCostEntity = copy(rowVersion = updatedAt)
}
