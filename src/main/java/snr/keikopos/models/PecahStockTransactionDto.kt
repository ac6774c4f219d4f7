/*
 * Defines the sync shapes for a stock-split transaction and converts each shape to and from its
 * database entity. A split is a head plus its lines, and the DTO groups them together. Every
 * mapping copies each field unchanged, so a round trip keeps all values, including isDeleted and
 * rowVersion.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity

/**
 * This is the head of a split. Only id, noTrx, isDeleted and rowVersion are non-null. Any key
 * missing from incoming JSON takes its default.
 */
@Serializable
data class PecahStockHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasi: String? = null,
    val totalNilai: Double? = null,
    val totalItem: Int? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

/**
 * One line of a split, linked to its head through noTrx. jenis is a required string that defaults
 * to empty.
 */
@Serializable
data class PecahStockDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val jenis: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subTotal: Double? = null,
    val lokasi: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

/** Satu pecah stok yang dikirim perangkat: kepala dan barisnya. */
@Serializable
data class PecahStockTransactionDto(
    val head: PecahStockHeadModel = PecahStockHeadModel(),
    val details: List<PecahStockDetailModel> = emptyList(),
)

/**
 * The arguments bind by position, so they must follow the model constructor's parameter order.
 */
fun PecahStockHeadEntity.toModel() = PecahStockHeadModel(
    id, noTrx, tanggal, lokasi, totalNilai, totalItem, keterangan, userId, isDeleted, rowVersion,
)

fun PecahStockHeadModel.toEntity() = PecahStockHeadEntity(
    id = id, noTrx = noTrx, tanggal = tanggal, lokasi = lokasi, totalNilai = totalNilai, totalItem = totalItem,
    keterangan = keterangan, userId = userId, isDeleted = isDeleted, rowVersion = rowVersion,
)

fun PecahStockDetailEntity.toModel() = PecahStockDetailModel(
    id, noTrx, idx, jenis, tanggal, kodeBarang, namaBarang, hpp, qty, satuan, subTotal, lokasi, isDeleted, rowVersion,
)

/**
 * This mapping is positional, like the head mapping. If two same-typed entity parameters were
 * reordered, their values would swap with no compile error.
 */
fun PecahStockDetailModel.toEntity() = PecahStockDetailEntity(
    id, noTrx, idx, jenis, tanggal, kodeBarang, namaBarang, hpp, qty, satuan, subTotal, lokasi, isDeleted, rowVersion,
)
