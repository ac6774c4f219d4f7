/*
 * Serializable request carrying an email and a noTrx, both required because neither has a default.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPecahAksiRequest(
    val email: String,
    val noTrx: String,
)
