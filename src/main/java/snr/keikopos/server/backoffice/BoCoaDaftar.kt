/*
 * Pairs a list of account rows with a total count held apart from the list's size.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoCoaDaftar(
    val items: List<BoCoaBaris>,
    val total: Int,
)
