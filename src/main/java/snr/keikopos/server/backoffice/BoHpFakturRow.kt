/*
 * Serializable faktur row; no field has a default, so decoding needs all five.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHpFakturRow(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val total: Double,
    val sisa: Double,
)
