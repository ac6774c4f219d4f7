/*
 * Supervisor verification result; success defaults to false, and userId and userName stay null
 * unless given.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanVerifySupervisorResponse(
    val success: Boolean = false,
    val message: String = "",
    val userId: String? = null,
    val userName: String? = null
)
