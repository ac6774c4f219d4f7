/*
 * Defines a jual order header and copies it both ways with its stored entity, fifteen fields by
 * position.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.JualOrderHeadEntity

/**
 * Absent keys give total 0.0 and status OPEN; noTrx and tanggalKonfirmasi default to null.
 */
@Serializable
data class JualOrderHeadModel(
    val id: String = "",
    val noOrder: String = "",
    val tanggal: String? = null,
    val tglKirim: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val salesman: String? = null,
    val lokasi: String? = null,
    val total: Double = 0.0,
    val status: String = "OPEN",
    val noTrx: String? = null,
    val tanggalKonfirmasi: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun JualOrderHeadEntity.toModel() = JualOrderHeadModel(
    id, noOrder, tanggal, tglKirim, customer, namaCustomer, salesman, lokasi, total, status, noTrx,
    tanggalKonfirmasi, userId, rowVersion, isDeleted,
)

/**
 * customer, namaCustomer, salesman and lokasi are adjacent String? fields, so reordering them
 * would compile.
 */
fun JualOrderHeadModel.toEntity() = JualOrderHeadEntity(
    id, noOrder, tanggal, tglKirim, customer, namaCustomer, salesman, lokasi, total, status, noTrx,
    tanggalKonfirmasi, userId, rowVersion, isDeleted,
)
