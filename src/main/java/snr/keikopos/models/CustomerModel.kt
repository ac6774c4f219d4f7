/*
 * Defines the serializable customer record and copies it both ways with its stored entity, passing
 * all 25 fields by position and unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.CustomerEntity

/**
 * Only id, kode, nama, rowVersion and isDeleted are non-null; every other field may be absent or
 * null, and absent keys decode to the defaults.
 */
@Serializable
data class CustomerModel(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val region: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val nonPoint: Int? = null,
    val tipeHarga: String? = null,
    val saldoAwal: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val saldo: Double? = null,
    val limitPiutang: Double? = null,
    val point: Double? = null,
    val pointAwal: Double? = null,
    val pointKonversi: Double? = null,
    val pointExpired: String? = null,
    val pointJoined: String? = null,
    val registered: String? = null,
    val upDate: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Eight Double? balance and point fields sit side by side, so moving saldo before bayar here would
 * compile yet exchange the two amounts.
 */
fun CustomerEntity.toModel() = CustomerModel(
    id, kode, nama, alamat, region, telepon, email, npwp, nonPoint, tipeHarga, saldoAwal, kurangBayar,
    bayar, saldo, limitPiutang, point, pointAwal, pointKonversi, pointExpired, pointJoined, registered,
    upDate, userId, rowVersion, isDeleted,
)

/**
 * Mirrors toModel; keep both argument lists in the same order as their constructors.
 */
fun CustomerModel.toEntity() = CustomerEntity(
    id, kode, nama, alamat, region, telepon, email, npwp, nonPoint, tipeHarga, saldoAwal, kurangBayar,
    bayar, saldo, limitPiutang, point, pointAwal, pointKonversi, pointExpired, pointJoined, registered,
    upDate, userId, rowVersion, isDeleted,
)
