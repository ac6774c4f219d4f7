/*
 * Defines a jual header, its lines, and a push wrapper holding one header with a list of lines,
 * plus positional copies of header and line between wire model and stored entity. Header and lines
 * each carry their own noTrx, and the wrapper does not compare them, so a line whose noTrx differs
 * from the header's still decodes. Every mapping passes each field unchanged, with no rounding and
 * no recomputation of totals.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity

/**
 * Only id, noTrx, tanggal, total and the sync fields are non-null; absent keys decode as empty or
 * zero, and every payment, tax and giro field defaults to null.
 */
@Serializable
data class JualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val jTempo: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val total: Double = 0.0,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val charge: Double? = null,
    val totalBayar: Double? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val pointPay: Double? = null,
    val pointGet: Double? = null,
    val change: Double? = null,
    val sisa: Double? = null,
    val sisaFaktur: Double? = null,
    val lunas: Int? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
    val ppnRate: Double? = null,
    val dpp: Double? = null,
    val ppnAmount: Double? = null,
    val noOrder: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Derived values such as subTotal, subHpp and subDiscount are carried as sent; nothing here
 * computes them from qty, harga or discount.
 */
@Serializable
data class JualDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val jenis: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val discount: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subHpp: Double? = null,
    val subTotal: Double? = null,
    val subDiscount: Double? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val unitId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Satu nota jual yang dikirim perangkat: kepala dan barisnya. */
@Serializable
data class JualTransactionDto(
    val head: JualHeadModel = JualHeadModel(),
    val details: List<JualDetailModel> = emptyList(),
)

/**
 * 34 positional arguments; the long Double? run from discount to sisaFaktur means two amounts
 * swapped here would compile and exchange values.
 */
fun JualHeadEntity.toModel() = JualHeadModel(
    id, noTrx, tanggal, jTempo, customer, namaCustomer, total, discount, discAkhir, charge, totalBayar, bayar,
    tunai, nonTunai, pointPay, pointGet, change, sisa, sisaFaktur, lunas, metodeBayar, bank, noBG, tglBG,
    jatuhTempoBG, bankBG, tipePpn, ppnRate, dpp, ppnAmount, noOrder, userId, rowVersion, isDeleted,
)

/**
 * Must keep the same order as toModel and the entity constructor.
 */
fun JualHeadModel.toEntity() = JualHeadEntity(
    id, noTrx, tanggal, jTempo, customer, namaCustomer, total, discount, discAkhir, charge, totalBayar, bayar,
    tunai, nonTunai, pointPay, pointGet, change, sisa, sisaFaktur, lunas, metodeBayar, bank, noBG, tglBG,
    jatuhTempoBG, bankBG, tipePpn, ppnRate, dpp, ppnAmount, noOrder, userId, rowVersion, isDeleted,
)

/**
 * 26 positional arguments; tglExpired precedes unitId here, matching the line model's own field
 * order.
 */
fun JualDetailEntity.toModel() = JualDetailModel(
    id, noTrx, idx, tanggal, jenis, kodeBarang, namaBarang, hpp, harga, discount, qty, satuan, subHpp, subTotal,
    subDiscount, bkp, pointEnabled, satuan2, konversi, lokasi, varianId, noBatch, tglExpired, unitId, rowVersion,
    isDeleted,
)

fun JualDetailModel.toEntity() = JualDetailEntity(
    id, noTrx, idx, tanggal, jenis, kodeBarang, namaBarang, hpp, harga, discount, qty, satuan, subHpp, subTotal,
    subDiscount, bkp, pointEnabled, satuan2, konversi, lokasi, varianId, noBatch, tglExpired, unitId, rowVersion,
    isDeleted,
)
