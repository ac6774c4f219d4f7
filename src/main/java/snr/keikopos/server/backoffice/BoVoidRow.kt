/*
 * Plain six-field record that kotlinx.serialization can encode and decode through its generated
 * serializer.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoVoidRow(
    val noTrx: String,
    val tanggal: String,
    val customer: String,
    val user: String,
    val total: Double,
    val sisa: Double
)
