/*
 * Supervisor verification input; any field missing from decoded input takes its empty-string
 * default.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanVerifySupervisorRequest(
    val email: String = "",
    val username: String = "",
    val password: String = ""
)
