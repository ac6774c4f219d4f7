/*
 * Immutable serializable record of three string fields and two Double amounts, compared by value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturJualFakturRow(
    val noTrx: String,
    val tanggal: String,
    val namaCustomer: String,
    val total: Double,
    val sisa: Double,
)
