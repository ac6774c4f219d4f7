/*
 * Serializable request pairing an email with an id; both must be non-null strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoIdRequest(val email: String, val id: String)
