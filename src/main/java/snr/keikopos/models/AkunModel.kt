/*
 * Converts chart-of-account entries between the Room entity and the sync model, carrying balances
 * and sync bookkeeping unchanged. Arguments are positional, so reordering fields in either class
 * could silently swap same-typed values such as the Int flags isBalanceSheet and
 * isIncomeStatement.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.AkunEntity

/** Akun of the chart of accounts as devices send and receive it. */
@Serializable
data class AkunModel(
    val kodeAkun: String = "",
    val headerId: Int = 0,
    val nama: String = "",
    val normalPost: String = "Debet",
    val saldoAwal: Double = 0.0,
    val isBalanceSheet: Int = 0,
    val isIncomeStatement: Int = 0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

fun AkunEntity.toModel() = AkunModel(
    kodeAkun, headerId, nama, normalPost, saldoAwal, isBalanceSheet, isIncomeStatement,
    rowVersion, isDeleted, isSynced, serverId,
)

fun AkunModel.toEntity() = AkunEntity(
    kodeAkun, headerId, nama, normalPost, saldoAwal, isBalanceSheet, isIncomeStatement,
    rowVersion, isDeleted, isSynced, serverId,
)
