/*
 * Serializable reply with an ok flag and message; cartItem defaults to null, pending to false.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPpobKasirTransaksiResponse(
    val ok: Boolean,
    val message: String,
    val cartItem: BoPpobKasirCartItem? = null,
    val pending: Boolean = false
)
