/*
 * Maps a planned product line of a work order between its entity and its synced model. Both
 * directions copy all nine fields by name.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionPlanEntity

/** Rencana produksi SPK seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionPlanModel(
    val id: String = "",
    val noSpk: String = "",
    val kodeProduk: String = "",
    val qtyRencana: Double = 0.0,
    val varianId: String? = null,
    val kodeBom: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)

fun ProductionPlanEntity.toModel() = ProductionPlanModel(
    id = id, noSpk = noSpk, kodeProduk = kodeProduk, qtyRencana = qtyRencana, varianId = varianId, kodeBom = kodeBom,
    rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)

/**
 * If decoded JSON lacks these keys, qtyRencana is 0.0 and isSynced is 1. Those values reach the
 * entity unchanged.
 */
fun ProductionPlanModel.toEntity() = ProductionPlanEntity(
    id = id, noSpk = noSpk, kodeProduk = kodeProduk, qtyRencana = qtyRencana, varianId = varianId, kodeBom = kodeBom,
    rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)
