/*
 * Models one receivable payment for sync. PiutangModel mirrors PiutangEntity field for field, and
 * the DTO wraps it as entry. The two extension functions copy values across unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.PiutangEntity

/**
 * noTrx and tanggal default to empty strings rather than null. The payment amounts are nullable,
 * so a missing bayar, tunai or nonTunai stays null instead of becoming zero.
 */
@Serializable
data class PiutangModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val customer: String? = null,
    val namaCustomer: String? = null,
    val jualId: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Satu penerimaan piutang yang dikirim perangkat. */
@Serializable
data class PiutangTransactionDto(val entry: PiutangModel = PiutangModel())

fun PiutangEntity.toModel() = PiutangModel(
    id, noTrx, tanggal, customer, namaCustomer, jualId, bayar, tunai, nonTunai, bank, metodeBayar, noBG, tglBG,
    jatuhTempoBG, bankBG, keterangan, userId, rowVersion, updatedAt, isDeleted,
)

/**
 * The arguments are positional, so the entity's parameter order must match this list.
 */
fun PiutangModel.toEntity() = PiutangEntity(
    id, noTrx, tanggal, customer, namaCustomer, jualId, bayar, tunai, nonTunai, bank, metodeBayar, noBG, tglBG,
    jatuhTempoBG, bankBG, keterangan, userId, rowVersion, updatedAt, isDeleted,
)
