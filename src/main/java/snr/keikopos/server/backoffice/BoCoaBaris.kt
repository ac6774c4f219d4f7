/*
 * Defines one serializable account row whose flags are held as Int values.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * isDeleted defaults to 0, so input without that field still decodes.
 */
@Serializable
data class BoCoaBaris(
    val kodeAkun: String,
    val headerId: Int,
    val nama: String,
    val normalPost: String,
    val saldoAwal: Double,
    val isBalanceSheet: Int,
    val isIncomeStatement: Int,
    val isDeleted: Int = 0,
)
