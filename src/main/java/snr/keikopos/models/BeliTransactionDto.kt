/*
 * A purchase note as it travels between device and server. It holds a head, its detail lines, and
 * optional master-data updates (items, multi-prices, customer prices) sent along with it. Head and
 * detail convert to and from their Room entities positionally, and detail lines share the head's
 * noTrx.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity

/**
 * Most head fields are nullable, so notes missing any of them still decode. rowVersion and
 * isDeleted default to 0.
 */
@Serializable
data class BeliHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val jTempo: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val noDo: String? = null,
    val total: Double? = null,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val totalBayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val sisa: Double? = null,
    val sisaFaktur: Double? = null,
    val lunas: Int? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
    val ppnRate: Double? = null,
    val dpp: Double? = null,
    val ppnAmount: Double? = null,
    val biayaPerolehan: Double? = null,
    val biayaPerolehanHutang: Double? = null,
    val tipeBiayaPerolehan: String? = null,
    val expedisiId: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Each detail line carries its own tanggal and lokasi alongside the head's noTrx. Apart from id,
 * noTrx and idx, every field is nullable.
 */
@Serializable
data class BeliDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val hpp: Double? = null,
    val discount: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val bkp: Int? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val biayaPerolehan: Double? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Satu nota beli dari perangkat, dengan pembaruan master yang ikut dikirim. */
@Serializable
data class BeliTransactionDto(
    val head: BeliHeadModel = BeliHeadModel(),
    val details: List<BeliDetailModel> = emptyList(),
    val barangUpdates: List<BarangModel>? = null,
    val barangMultiPriceUpdates: List<BarangMultiPriceModel>? = null,
    val hargaCustomerUpdates: List<BarangHargaCustomerModel>? = null,
)

/**
 * Head conversion passes 33 values in declaration order. Many adjacent fields are Double? or
 * String?, so a reordering would compile yet silently move amounts between fields.
 */
fun BeliHeadEntity.toModel() = BeliHeadModel(
    id, noTrx, tanggal, jTempo, supplier, namaSupplier, noDo, total, discount, discAkhir, totalBayar, tunai,
    nonTunai, bank, sisa, sisaFaktur, lunas, metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, tipePpn, ppnRate, dpp,
    ppnAmount, biayaPerolehan, biayaPerolehanHutang, tipeBiayaPerolehan, expedisiId, userId, rowVersion, isDeleted,
)

/**
 * orEmpty() turns a null tanggal into "", so a model that goes to the entity and back returns ""
 * rather than null.
 */
fun BeliHeadModel.toEntity() = BeliHeadEntity(
    id, noTrx, tanggal.orEmpty(), jTempo, supplier, namaSupplier, noDo, total, discount, discAkhir, totalBayar, tunai,
    nonTunai, bank, sisa, sisaFaktur, lunas, metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, tipePpn, ppnRate, dpp,
    ppnAmount, biayaPerolehan, biayaPerolehanHutang, tipeBiayaPerolehan, expedisiId, userId, rowVersion, isDeleted,
)

/**
 * Detail conversion passes 22 values by position, and nullable fields pass through unchanged in
 * both directions.
 */
fun BeliDetailEntity.toModel() = BeliDetailModel(
    id, noTrx, idx, tanggal, kodeBarang, namaBarang, qty, hpp, discount, subDiscount, subTotal, satuan, satuan2,
    konversi, lokasi, bkp, varianId, noBatch, tglExpired, biayaPerolehan, rowVersion, isDeleted,
)

fun BeliDetailModel.toEntity() = BeliDetailEntity(
    id, noTrx, idx, tanggal, kodeBarang, namaBarang, qty, hpp, discount, subDiscount, subTotal, satuan, satuan2,
    konversi, lokasi, bkp, varianId, noBatch, tglExpired, biayaPerolehan, rowVersion, isDeleted,
)
