/*
 * Serializable reply with a success flag, a message, and optional id and noTrx.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * id and noTrx default to null, so callers can omit them.
 */
@Serializable
data class BoPecahSimpanResponse(
    val success: Boolean,
    val message: String,
    val id: String? = null,
    val noTrx: String? = null
)
