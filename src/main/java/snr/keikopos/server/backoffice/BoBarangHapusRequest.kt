/*
 * Serializable request pairing an email with an id; neither has a default, so both must be
 * present.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBarangHapusRequest(
    val email: String,
    val id: String
)
