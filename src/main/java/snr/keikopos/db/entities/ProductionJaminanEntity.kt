/*
 * Room row for one deposit received for an SPK, indexed on noSpk to list the deposits of one
 * order. Besides the generated constructor and copy, it offers an invoke that takes back-office
 * names. It also has a one-argument copy that writes a value named updatedAt into rowVersion,
 * since the table has no updatedAt column. That copy's body names rowVersion, which only the
 * generated copy has, so it does not call itself.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Jaminan (deposit) dari rekanan untuk SPK [noSpk], diterima ke akun [kodeAkunTerima]. */
@Entity(tableName = "ProductionJaminan", indices = [Index("noSpk")])
data class ProductionJaminanEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val jumlah: Double = 0.0,
    val kodeAkunTerima: String? = null,
    val metodeBayar: String? = null,
    val noRef: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * All twelve values are required because none has a default. isSynced keeps its own name and
     * is stored exactly as passed.
     */
    companion object {
        /** Bentuk simpan back office: [jaminanId] = id, [versi] = rowVersion, [diarsipkan] = isDeleted. */
        operator fun invoke(
            jaminanId: String, noSpk: String, tanggal: String?, jumlah: Double, kodeAkunTerima: String?,
            metodeBayar: String?, noRef: String?, keterangan: String?, userId: String?, versi: Long, diarsipkan: Int,
            isSynced: Int,
        ): ProductionJaminanEntity = ProductionJaminanEntity(
            id = jaminanId, noSpk = noSpk, tanggal = tanggal, jumlah = jumlah, kodeAkunTerima = kodeAkunTerima,
            metodeBayar = metodeBayar, noRef = noRef, keterangan = keterangan, userId = userId, rowVersion = versi,
            isDeleted = diarsipkan, isSynced = isSynced,
        )
    }

    /** Salinan dengan [updatedAt] = rowVersion. */
    fun copy(updatedAt: Long): ProductionJaminanEntity = copy(rowVersion = updatedAt)
}
