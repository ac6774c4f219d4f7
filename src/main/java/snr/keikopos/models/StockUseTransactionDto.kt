/*
 * Serializable stock-use transaction: one head and a list of detail lines, both carrying noTrx,
 * tanggal and lokasi. StockUseTransactionDto groups them, and an empty details list is the
 * default. Four extension functions convert each part between model and Room entity, copying every
 * field unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.StockUseDetailEntity
import snr.keikopos.db.entities.StockUseHeadEntity

@Serializable
data class StockUseHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

@Serializable
data class StockUseDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val lokasi: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

/** Satu pemakaian stok yang dikirim perangkat: kepala dan barisnya. */
@Serializable
data class StockUseTransactionDto(
    val head: StockUseHeadModel = StockUseHeadModel(),
    val details: List<StockUseDetailModel> = emptyList(),
)

/**
 * Head conversion is positional. The model ends isDeleted, rowVersion, and the entity must use the
 * same order.
 */
fun StockUseHeadEntity.toModel() = StockUseHeadModel(id, noTrx, tanggal, lokasi, keterangan, userId, isDeleted, rowVersion)

fun StockUseHeadModel.toEntity() = StockUseHeadEntity(id, noTrx, tanggal, lokasi, keterangan, userId, isDeleted, rowVersion)

/**
 * Positional as well. qty and hpp are both Double? and only satuan separates them, so field order
 * matters.
 */
fun StockUseDetailEntity.toModel() = StockUseDetailModel(
    id, noTrx, tanggal, kodeBarang, namaBarang, qty, satuan, hpp, lokasi, isDeleted, rowVersion,
)

/**
 * Mirrors the detail toModel order exactly, so a round trip returns an equal model.
 */
fun StockUseDetailModel.toEntity() = StockUseDetailEntity(
    id, noTrx, tanggal, kodeBarang, namaBarang, qty, satuan, hpp, lokasi, isDeleted, rowVersion,
)
