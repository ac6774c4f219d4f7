/*
 * Serializable row pairing a text label with a Double nilai; BoSalesGroupNotaResponse carries a
 * list of these.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSalesGroupNotaRow(
    val label: String,
    val nilai: Double
)
