/*
 * Serializable request where email may be null, and dari and sampai take their defaults when
 * omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoProsesJurnalBatalRequest(
    val email: String? = null,
    val dari: String = "",
    val sampai: String = ""
)
