/*
 * Serializable list of user rows, with total carried separately from items.size.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoUsersDaftar(val items: List<BoUsersBaris>, val total: Int)
