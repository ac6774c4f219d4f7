/*
 * Serializable result pairing a required success flag with an optional message.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAksiResponse(
    val success: Boolean,
    val message: String = "",
)
