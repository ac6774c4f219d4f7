/*
 * Serializable payload pairing a list of BoConnectedCoaBaris rows with a separate total count.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoConnectedCoaDaftar(
    val items: List<BoConnectedCoaBaris>,
    val total: Int,
)
