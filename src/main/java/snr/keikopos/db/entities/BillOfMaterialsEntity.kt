/*
 * Each row links one ingredient to a finished product, with a process step, location, variant and
 * BOM type. The companion invoke lets callers build the entity with a syncStatus argument, which
 * it maps onto isSynced.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Satu bahan [kodeBahan] sebanyak [qty] per satu unit [produkJadi]. */
@Entity(tableName = "BillOfMaterials")
data class BillOfMaterialsEntity(
    @PrimaryKey val id: String = "",
    val produkJadi: String = "",
    val kodeBahan: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val urutanProses: Int = 0,
    val namaProses: String? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val tipeBom: String? = "PRODUKSI",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * Because invoke is an operator on the companion, BillOfMaterialsEntity(..., syncStatus = x)
     * reads like a constructor call and resolves here through the syncStatus name. Every parameter
     * is required, unlike the constructor's defaults, and syncStatus replaces the constructor's
     * isSynced default of 1.
     */
    companion object {
        /** Bentuk simpan back office: [syncStatus] = isSynced. */
        operator fun invoke(
            id: String, produkJadi: String, kodeBahan: String, qty: Double, satuan: String?, urutanProses: Int,
            namaProses: String?, lokasi: String?, varianId: String?, tipeBom: String?, rowVersion: Long, isDeleted: Int,
            syncStatus: Int,
        ): BillOfMaterialsEntity = BillOfMaterialsEntity(
            id = id, produkJadi = produkJadi, kodeBahan = kodeBahan, qty = qty, satuan = satuan,
            urutanProses = urutanProses, namaProses = namaProses, lokasi = lokasi, varianId = varianId,
            tipeBom = tipeBom, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = syncStatus,
        )
    }
}
