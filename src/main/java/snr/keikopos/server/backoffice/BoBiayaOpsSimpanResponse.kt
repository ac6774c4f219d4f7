/*
 * Serializable reply with required success and message; id and noTrx default to null, so input may
 * omit them.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaOpsSimpanResponse(
    val success: Boolean,
    val message: String,
    val id: String? = null,
    val noTrx: String? = null
)
