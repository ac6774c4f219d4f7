/*
 * Shapes a purchase return for sync as a head with tax and payment fields plus its lines, bundled
 * in a DTO. It also converts heads and lines to and from their entities. All four mappings pass
 * arguments by position, so each list must follow the target constructor's parameter order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity

/**
 * Every business field is nullable, including tanggal. Only id, noTrx, rowVersion and isDeleted
 * have non-null defaults.
 */
@Serializable
data class ReturBeliHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val total: Double? = null,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val tipePpn: String? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val noFakturPotong: String? = null,
    val nominalPotong: Double? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Baris retur beli. */
@Serializable
data class ReturBeliModel(
    val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val subHarga: Double? = null,
    val keterangan: String? = null,
    val lokasi: String? = null,
    val noBatch: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val bkp: Int? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Incoming JSON without head or details yields an empty head and an empty line list.
 */
@Serializable
data class ReturBeliTransactionDto(
    val head: ReturBeliHeadModel = ReturBeliHeadModel(),
    val details: List<ReturBeliModel> = emptyList(),
)

fun ReturBeliHeadEntity.toModel() = ReturBeliHeadModel(
    id, noTrx, tanggal, supplier, namaSupplier, total, dpp, ppnRate, ppnAmount, tipePpn, tunai, nonTunai, bank,
    metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, noFakturPotong, nominalPotong, userId, rowVersion, isDeleted,
)

/**
 * tanggal.orEmpty() turns a null date into an empty string. A head decoded without tanggal is
 * therefore stored as "". It also comes back from toModel as "", not null.
 */
fun ReturBeliHeadModel.toEntity() = ReturBeliHeadEntity(
    id, noTrx, tanggal.orEmpty(), supplier, namaSupplier, total, dpp, ppnRate, ppnAmount, tipePpn, tunai, nonTunai, bank,
    metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, noFakturPotong, nominalPotong, userId, rowVersion, isDeleted,
)

fun ReturBeliDetailEntity.toModel() = ReturBeliModel(
    id, noTrx, idx, tanggal, kodeBarang, namaBarang, qty, satuan, satuan2, konversi, harga, hpp, subHarga,
    keterangan, lokasi, noBatch, varianId, unitId, bkp, rowVersion, isDeleted,
)

/**
 * Twenty-one positional arguments, many of the same type, must stay in the entity's order. For
 * example, swapping harga and hpp would still compile.
 */
fun ReturBeliModel.toEntity() = ReturBeliDetailEntity(
    id, noTrx, idx, tanggal, kodeBarang, namaBarang, qty, satuan, satuan2, konversi, harga, hpp, subHarga,
    keterangan, lokasi, noBatch, varianId, unitId, bkp, rowVersion, isDeleted,
)
