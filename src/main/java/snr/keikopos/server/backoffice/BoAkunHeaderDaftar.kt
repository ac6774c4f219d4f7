/*
 * Serializable list of BoAkunHeaderBaris rows, with total stored as its own field rather than
 * computed from items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAkunHeaderDaftar(val items: List<BoAkunHeaderBaris>, val total: Int)
