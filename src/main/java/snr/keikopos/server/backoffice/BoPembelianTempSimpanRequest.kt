/*
 * Serializable request with every field defaulted, empty strings or null for extraJson, so omitted
 * keys still decode; payload parts arrive as plain strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPembelianTempSimpanRequest(
    val email: String = "",
    val userId: String = "",
    val noTrx: String = "",
    val headJson: String = "",
    val detailsJson: String = "",
    val extraJson: String? = null
)
