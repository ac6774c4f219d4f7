/*
 * Serializable request body carrying an email and a noOrder; either field missing from the input
 * decodes as an empty string.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanSoHapusRequest(
    val email: String = "",
    val noOrder: String = "",
)
