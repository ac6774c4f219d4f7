/*
 * Serializable payload holding a message string plus two integer counts, revoked and activeCount.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

@Serializable
internal data class AdminDeviceResetResponse(
    val message: String,
    val revoked: Int,
    val activeCount: Int,
)
