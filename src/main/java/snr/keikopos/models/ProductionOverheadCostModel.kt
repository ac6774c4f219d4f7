/*
 * Converts an overhead cost line of a work order between its entity and its synced model, field by
 * field in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionOverheadCostEntity

/** Biaya overhead SPK seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionOverheadCostModel(
    val id: String = "",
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
)

/**
 * Copies all eleven fields by name, so parameter order has no effect.
 */
fun ProductionOverheadCostEntity.toModel() = ProductionOverheadCostModel(
    id = id, noSpk = noSpk, nama = nama, biaya = biaya, kodeAkunBayar = kodeAkunBayar, tanggal = tanggal,
    userId = userId, metodeBayar = metodeBayar, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)

/**
 * nama and kodeAkunBayar are non-null strings that default to empty. A model decoded without them
 * carries empty text into the entity, not null.
 */
fun ProductionOverheadCostModel.toEntity() = ProductionOverheadCostEntity(
    id = id, noSpk = noSpk, nama = nama, biaya = biaya, kodeAkunBayar = kodeAkunBayar, tanggal = tanggal,
    userId = userId, metodeBayar = metodeBayar, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)
