/*
 * Serializable action result: a success flag plus a message that defaults to empty.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanAksiResponse(
    val success: Boolean,
    val message: String = "",
)
