/*
 * Plain data row of five fields, serializable by kotlinx.serialization using the property names as
 * keys.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturBeliFakturRow(
    val noTrx: String,
    val tanggal: String,
    val namaSupplier: String,
    val total: Double,
    val sisa: Double,
)
