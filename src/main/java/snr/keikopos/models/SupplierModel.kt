/*
 * Serializable supplier master with contact data, opening balance, amounts paid and owed, and
 * balance. Two extension functions copy all eighteen fields between SupplierModel and
 * SupplierEntity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.SupplierEntity

@Serializable
data class SupplierModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val cp: String? = null,
    val notes: String? = null,
    val saldoAwal: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val saldo: Double? = null,
    val created: String? = null,
    val upDate: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Positional copy. The four balance fields saldoAwal, kurangBayar, bayar and saldo are all
 * Double?, so their order against the entity must not change.
 */
fun SupplierEntity.toModel() = SupplierModel(
    id, kode, nama, alamat, telepon, email, npwp, cp, notes, saldoAwal, kurangBayar, bayar, saldo,
    created, upDate, userId, rowVersion, isDeleted,
)

/**
 * Same order as the reverse mapping, so converting to the entity and back keeps every value.
 */
fun SupplierModel.toEntity() = SupplierEntity(
    id, kode, nama, alamat, telepon, email, npwp, cp, notes, saldoAwal, kurangBayar, bayar, saldo,
    created, upDate, userId, rowVersion, isDeleted,
)
