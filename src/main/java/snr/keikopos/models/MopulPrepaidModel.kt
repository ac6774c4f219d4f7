/*
 * Defines prepaid and postpaid mopul transaction records, each copied both ways with its stored
 * entity; neither carries a rowVersion, only an isDeleted flag.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.MopulPrepaidEntity
import snr.keikopos.db.entities.MopulPostpaidEntity

/**
 * tr_id is non-null with an empty default, so a prepaid record decoded without it has tr_id "".
 */
@Serializable
data class MopulPrepaidModel(
    val id: String = "",
    val tr_id: String = "",
    val ref_id: String? = null,
    val tujuan: String? = null,
    val code: String? = null,
    val status: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val balance: Double? = null,
    val tgl_trx: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)

/**
 * Twelve arguments by position; the run of String? fields from ref_id to sn would swap without a
 * compile error.
 */
fun MopulPrepaidEntity.toModel() = MopulPrepaidModel(
    id, tr_id, ref_id, tujuan, code, status, message, sn, balance, tgl_trx, userId, isDeleted,
)

/**
 * Named arguments bind by field name, so this mapping does not depend on constructor order.
 */
fun MopulPrepaidModel.toEntity() = MopulPrepaidEntity(
    id = id, tr_id = tr_id, ref_id = ref_id, tujuan = tujuan, code = code, status = status, message = message,
    sn = sn, balance = balance, tgl_trx = tgl_trx, userId = userId, isDeleted = isDeleted,
)

/**
 * Unlike the prepaid model, tr_id is nullable here and there is no userId field.
 */
@Serializable
data class MopulPostpaidModel(
    val id: String = "",
    val tr_id: String? = null,
    val ref_id: String? = null,
    val code: String? = null,
    val hp: String? = null,
    val tr_name: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val price: Double? = null,
    val status: String? = null,
    val message: String? = null,
    val tgl_trx: String? = null,
    val isDeleted: Int = 0,
)

/**
 * nominal, admin and price are adjacent Double? values copied by position; price is not recomputed
 * from the other two.
 */
fun MopulPostpaidEntity.toModel() = MopulPostpaidModel(
    id, tr_id, ref_id, code, hp, tr_name, period, nominal, admin, price, status, message, tgl_trx, isDeleted,
)

fun MopulPostpaidModel.toEntity() = MopulPostpaidEntity(
    id = id, tr_id = tr_id, ref_id = ref_id, code = code, hp = hp, tr_name = tr_name, period = period,
    nominal = nominal, admin = admin, price = price, status = status, message = message, tgl_trx = tgl_trx,
    isDeleted = isDeleted,
)
