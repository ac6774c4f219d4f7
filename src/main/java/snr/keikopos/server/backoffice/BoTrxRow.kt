/*
 * Serializable data row: four strings, total and qty as Doubles, and isDeleted as an Int.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTrxRow(
    val noTrx: String,
    val tanggal: String,
    val pihak: String,
    val total: Double,
    val qty: Double,
    val statusBayar: String,
    val isDeleted: Int,
)
