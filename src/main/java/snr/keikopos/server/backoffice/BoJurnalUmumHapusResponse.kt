/*
 * Serializable reply with success flag and message; neither field has a default, so both are
 * required.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalUmumHapusResponse(
    val success: Boolean,
    val message: String,
)
