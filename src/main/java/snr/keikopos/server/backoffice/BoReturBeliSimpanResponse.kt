/*
 * Serializable result of saving a purchase return; ok defaults to true.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturBeliSimpanResponse(
    val ok: Boolean = true,
    val noTrx: String = "",
)
