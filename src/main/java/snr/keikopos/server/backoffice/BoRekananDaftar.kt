/*
 * Pairs a list of BoRekananBaris rows with a Long total, serializable by kotlinx.serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoRekananDaftar(
    val items: List<BoRekananBaris>,
    val total: Long,
)
