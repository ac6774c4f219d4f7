/*
 * Bundles a success flag, message, BoSektorRekananRow list and nextNo string into one serializable
 * result.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key.
 */
@Serializable
data class BoSektorSpkInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val rekanan: List<BoSektorRekananRow> = emptyList(),
    val nextNo: String = ""
)
