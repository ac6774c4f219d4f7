/*
 * Defines four restoran records (an order, item notes, cart lines and reservations), each with
 * copies to and from its stored entity. toModel copies by position and toEntity by name, so only
 * toModel depends on constructor argument order. Notes and cart lines each carry a noOrder, and
 * nothing here checks that it matches an existing order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.OrderRestoranEntity
import snr.keikopos.db.entities.OrderItemNoteEntity
import snr.keikopos.db.entities.RestoCartEntity
import snr.keikopos.db.entities.ReservasiEntity

/**
 * Absent keys give total 0.0 and null for noMeja, tipeOrder, namaPelayan, status and noTrx.
 */
@Serializable
data class OrderRestoranModel(
    val id: String = "",
    val noOrder: String = "",
    val noMeja: String? = null,
    val tanggal: String? = null,
    val tipeOrder: String? = null,
    val namaPelayan: String? = null,
    val status: String? = null,
    val noTrx: String? = null,
    val total: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Eleven positional arguments; noMeja through noTrx are six adjacent String? fields that would
 * swap without a compile error.
 */
fun OrderRestoranEntity.toModel() = OrderRestoranModel(
    id, noOrder, noMeja, tanggal, tipeOrder, namaPelayan, status, noTrx, total, rowVersion, isDeleted,
)

fun OrderRestoranModel.toEntity() = OrderRestoranEntity(
    id = id, noOrder = noOrder, noMeja = noMeja, tanggal = tanggal, tipeOrder = tipeOrder, namaPelayan = namaPelayan,
    status = status, noTrx = noTrx, total = total, rowVersion = rowVersion, isDeleted = isDeleted,
)

@Serializable
data class OrderItemNoteModel(
    val id: String = "",
    val noOrder: String = "",
    val kodeBarang: String? = null,
    val catatan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * kodeBarang and catatan are both String?, so swapping them would compile.
 */
fun OrderItemNoteEntity.toModel() = OrderItemNoteModel(
    id, noOrder, kodeBarang, catatan, rowVersion, isDeleted,
)

fun OrderItemNoteModel.toEntity() = OrderItemNoteEntity(
    id = id, noOrder = noOrder, kodeBarang = kodeBarang, catatan = catatan, rowVersion = rowVersion,
    isDeleted = isDeleted,
)

/**
 * qty and harga default to 0.0; no line total is stored, and nothing here computes one.
 */
@Serializable
data class RestoCartModel(
    val id: String = "",
    val noOrder: String = "",
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun RestoCartEntity.toModel() = RestoCartModel(
    id, noOrder, kodeBarang, namaBarang, qty, harga, rowVersion, isDeleted,
)

fun RestoCartModel.toEntity() = RestoCartEntity(
    id = id, noOrder = noOrder, kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty, harga = harga,
    rowVersion = rowVersion, isDeleted = isDeleted,
)

/**
 * jumlahTamu defaults to 0 when its key is absent.
 */
@Serializable
data class ReservasiModel(
    val id: String = "",
    val namaTamu: String? = null,
    val telepon: String? = null,
    val mejaId: String? = null,
    val tanggal: String? = null,
    val jumlahTamu: Int = 0,
    val status: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun ReservasiEntity.toModel() = ReservasiModel(
    id, namaTamu, telepon, mejaId, tanggal, jumlahTamu, status, rowVersion, isDeleted,
)

/**
 * Uses named arguments, like the other toEntity functions in this set.
 */
fun ReservasiModel.toEntity() = ReservasiEntity(
    id = id, namaTamu = namaTamu, telepon = telepon, mejaId = mejaId, tanggal = tanggal, jumlahTamu = jumlahTamu,
    status = status, rowVersion = rowVersion, isDeleted = isDeleted,
)
