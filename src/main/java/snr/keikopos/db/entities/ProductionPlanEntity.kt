/*
 * Room row for the planned output of an SPK, indexed on noSpk. It has a companion invoke for
 * back-office names and a copy that sets rowVersion from a value named updatedAt, which is not a
 * column. That copy names rowVersion, so it reaches the generated copy.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Rencana produksi SPK [noSpk]: [qtyRencana] unit [kodeProduk] menurut BOM. */
@Entity(tableName = "ProductionPlan", indices = [Index("noSpk")])
data class ProductionPlanEntity(
    @PrimaryKey val id: String = "",
    val noSpk: String = "",
    val kodeProduk: String = "",
    val qtyRencana: Double = 0.0,
    val varianId: String? = null,
    val kodeBom: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
) {
    /**
     * qtyPlan fills qtyRencana and versi fills rowVersion. All nine values are required, and
     * isDeleted and isSynced are stored as given.
     */
    companion object {
        /** Bentuk simpan back office: [qtyPlan] = qtyRencana, [versi] = rowVersion. */
        operator fun invoke(
            id: String, noSpk: String, kodeProduk: String, qtyPlan: Double, varianId: String?, kodeBom: String?,
            versi: Long, isDeleted: Int, isSynced: Int,
        ): ProductionPlanEntity = ProductionPlanEntity(
            id = id, noSpk = noSpk, kodeProduk = kodeProduk, qtyRencana = qtyPlan, varianId = varianId, kodeBom = kodeBom,
            rowVersion = versi, isDeleted = isDeleted, isSynced = isSynced,
        )
    }

    /** Salinan dengan [updatedAt] = rowVersion. */
    fun copy(updatedAt: Long): ProductionPlanEntity = copy(rowVersion = updatedAt)
}
