/*
 * Serializable stock-opname line (before, now, difference, cost, draft flag) and its wrapper
 * StockOpnameTransactionDto, which carries one entry per transaction. The two converters copy all
 * nineteen fields between StockOpnameModel and StockOpnameEntity unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.StockOpnameEntity

@Serializable
data class StockOpnameModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val lokasi: String? = null,
    val sebelum: Double? = null,
    val sekarang: Double? = null,
    val selisih: Double? = null,
    val hpp: Double? = null,
    val subTotal: Double? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val isDraft: Int = 0,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
)

/** Satu baris opname yang dikirim perangkat. */
@Serializable
data class StockOpnameTransactionDto(val entry: StockOpnameModel = StockOpnameModel())

/**
 * Positional copy. The sequence ends isDraft, isDeleted, rowVersion, and the entity constructor
 * must take its parameters in the same order.
 */
fun StockOpnameEntity.toModel() = StockOpnameModel(
    id, noTrx, tanggal, kodeBarang, namaBarang, lokasi, sebelum, sekarang, selisih, hpp, subTotal, keterangan, userId,
    varianId, unitId, noBatch, isDraft, isDeleted, rowVersion,
)

/**
 * Same positional order as the reverse mapping. isDraft and isDeleted are both Int, so swapping
 * them would compile silently.
 */
fun StockOpnameModel.toEntity() = StockOpnameEntity(
    id, noTrx, tanggal, kodeBarang, namaBarang, lokasi, sebelum, sekarang, selisih, hpp, subTotal, keterangan, userId,
    varianId, unitId, noBatch, isDraft, isDeleted, rowVersion,
)
