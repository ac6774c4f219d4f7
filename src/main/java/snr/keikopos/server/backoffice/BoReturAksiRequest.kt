/*
 * Serializable request body pairing an email with a transaction number, both required when
 * decoding.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturAksiRequest(
    val email: String,
    val noTrx: String
)
