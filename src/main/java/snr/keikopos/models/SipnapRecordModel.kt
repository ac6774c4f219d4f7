/*
 * Serializable record of one dispensed drug line: transaction number, item, batch and expiry,
 * quantity and price, patient, doctor and prescription origin, with version and delete flag. The
 * two extension functions convert between this model and SipnapRecordEntity field for field. No
 * values are changed, validated or defaulted on the way.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.SipnapRecordEntity

@Serializable
data class SipnapRecordModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val kategoriObat: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val subTotal: Double? = null,
    val pasienNama: String? = null,
    val pasienNIK: String? = null,
    val pasienAlamat: String? = null,
    val dokterNama: String? = null,
    val dokterSip: String? = null,
    val asalResep: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Passes arguments by position, so it relies on the model's declared field order. Many
 * neighbouring fields are String? or Double?, so a reorder would still compile but put values in
 * the wrong fields.
 */
fun SipnapRecordEntity.toModel() = SipnapRecordModel(
    id, noTrx, tanggal, kodeBarang, namaBarang, kategoriObat, noBatch, tglExpired, qty, satuan, harga, subTotal,
    pasienNama, pasienNIK, pasienAlamat, dokterNama, dokterSip, asalResep, rowVersion, isDeleted,
)

/**
 * Uses named arguments, so this direction does not depend on the entity's parameter order.
 */
fun SipnapRecordModel.toEntity() = SipnapRecordEntity(
    id = id, noTrx = noTrx, tanggal = tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang,
    kategoriObat = kategoriObat, noBatch = noBatch, tglExpired = tglExpired, qty = qty, satuan = satuan,
    harga = harga, subTotal = subTotal, pasienNama = pasienNama, pasienNIK = pasienNIK, pasienAlamat = pasienAlamat,
    dokterNama = dokterNama, dokterSip = dokterSip, asalResep = asalResep, rowVersion = rowVersion,
    isDeleted = isDeleted,
)
