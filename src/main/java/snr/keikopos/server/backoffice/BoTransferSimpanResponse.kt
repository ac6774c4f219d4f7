/*
 * Serializable result with a success flag and message; id and noTrx default to null when absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTransferSimpanResponse(
    val success: Boolean,
    val message: String,
    val id: String? = null,
    val noTrx: String? = null
)
