/*
 * A request body that pairs an email with a license token; both default to empty.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

@Serializable
data class RegistrySeedRequest(
    val email: String = "",
    val licenseToken: String = "",
)
