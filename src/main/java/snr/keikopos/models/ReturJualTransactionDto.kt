/*
 * Shapes a sales return for sync as a head with tax and payment fields, its lines, and a DTO that
 * bundles them. It also converts each model to and from its entity. Every mapping binds arguments
 * by position, so each argument list must follow the target constructor's parameter order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity

/**
 * Here tanggal is a non-null string that defaults to empty, unlike the purchase-return head. Both
 * head mappings pass it straight through without a null fallback.
 */
@Serializable
data class ReturJualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val customer: String? = null,
    val namaCustomer: String? = null,
    val nominal: Double? = null,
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

/** Baris retur jual. */
@Serializable
data class ReturJualModel(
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

/** Satu retur jual yang dikirim perangkat: kepala dan barisnya. */
@Serializable
data class ReturJualTransactionDto(
    val head: ReturJualHeadModel = ReturJualHeadModel(),
    val details: List<ReturJualModel> = emptyList(),
)

/**
 * Takes twenty-three positional arguments. nominal, dpp, ppnRate and ppnAmount are copied as given
 * and never recomputed from each other.
 */
fun ReturJualHeadEntity.toModel() = ReturJualHeadModel(
    id, noTrx, tanggal, customer, namaCustomer, nominal, dpp, ppnRate, ppnAmount, tipePpn, tunai, nonTunai, bank,
    metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, noFakturPotong, nominalPotong, userId, rowVersion, isDeleted,
)

fun ReturJualHeadModel.toEntity() = ReturJualHeadEntity(
    id, noTrx, tanggal, customer, namaCustomer, nominal, dpp, ppnRate, ppnAmount, tipePpn, tunai, nonTunai, bank,
    metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, noFakturPotong, nominalPotong, userId, rowVersion, isDeleted,
)

/**
 * Copies all twenty-one line fields in order. subHarga is taken as stored, not derived from qty
 * and harga.
 */
fun ReturJualDetailEntity.toModel() = ReturJualModel(
    id, noTrx, idx, tanggal, kodeBarang, namaBarang, qty, satuan, satuan2, konversi, harga, hpp, subHarga,
    keterangan, lokasi, noBatch, varianId, unitId, bkp, rowVersion, isDeleted,
)

/**
 * Arguments of the same type, such as satuan and satuan2 or harga and hpp, would still compile if
 * swapped. The order must therefore match the entity.
 */
fun ReturJualModel.toEntity() = ReturJualDetailEntity(
    id, noTrx, idx, tanggal, kodeBarang, namaBarang, qty, satuan, satuan2, konversi, harga, hpp, subHarga,
    keterangan, lokasi, noBatch, varianId, unitId, bkp, rowVersion, isDeleted,
)
