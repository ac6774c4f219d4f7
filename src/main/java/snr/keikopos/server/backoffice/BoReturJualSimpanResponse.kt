/*
 * Serializable reply that defaults to ok true with an empty noTrx.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturJualSimpanResponse(
    val ok: Boolean = true,
    val noTrx: String = ""
)
