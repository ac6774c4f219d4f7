/*
 * Converts a return record between its entity and its synced model. All sixteen fields are copied
 * by name in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionReturnEntity

/** Retur hasil ke rekanan seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionReturnModel(
    val id: String = "",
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
)

/**
 * nilaiKlaim is copied as stored, not rebuilt from qty, hppKainPcs and feePcs. For example, with
 * qty 2, hppKainPcs 10.0 and feePcs 5.0, the model still gets whatever nilaiKlaim the entity held.
 */
fun ProductionReturnEntity.toModel() = ProductionReturnModel(
    id = id, noRetur = noRetur, noSpk = noSpk, tanggal = tanggal, rekananId = rekananId, kodeProduk = kodeProduk,
    qty = qty, nilaiKlaim = nilaiKlaim, hppKainPcs = hppKainPcs, feePcs = feePcs, sebab = sebab,
    keterangan = keterangan, userId = userId, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)

/**
 * Named arguments keep this mapping correct even if parameters are reordered.
 */
fun ProductionReturnModel.toEntity() = ProductionReturnEntity(
    id = id, noRetur = noRetur, noSpk = noSpk, tanggal = tanggal, rekananId = rekananId, kodeProduk = kodeProduk,
    qty = qty, nilaiKlaim = nilaiKlaim, hppKainPcs = hppKainPcs, feePcs = feePcs, sebab = sebab,
    keterangan = keterangan, userId = userId, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)
