/*
 * Serializable form without defaults, so decoding fails unless all four fields appear.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPpobForm(
    val email: String,
    val kode: String,
    val jenis: String,
    val nilai: Double
)
