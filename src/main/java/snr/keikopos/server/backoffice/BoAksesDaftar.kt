/*
 * Serializable wrapper pairing a list of BoAksesBaris rows with a separately supplied total.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAksesDaftar(val items: List<BoAksesBaris>, val total: Int)
