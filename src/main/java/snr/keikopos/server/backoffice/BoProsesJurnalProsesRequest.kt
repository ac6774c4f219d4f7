/*
 * Serializable payload with an optional email and BoProsesJurnalHeadIn entries.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults: null email, empty list.
 */
@Serializable
data class BoProsesJurnalProsesRequest(
    val email: String? = null,
    val jurnal: List<BoProsesJurnalHeadIn> = emptyList(),
)
