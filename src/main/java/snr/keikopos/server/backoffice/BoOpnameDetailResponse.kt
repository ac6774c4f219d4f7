/*
 * Serializable response envelope pairing a success flag and message with a nullable BoOpnameRow
 * payload.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoOpnameDetailResponse(
    val success: Boolean,
    val message: String,
    val data: BoOpnameRow?,
)
