/*
 * Serializable response carrying a success flag, a message, a fromDate–toDate range, a list of
 * grouped rows and a grandTotal.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSalesGroupNotaResponse(
    val success: Boolean,
    val message: String,
    val fromDate: String,
    val toDate: String,
    val rows: List<BoSalesGroupNotaRow>,
    val grandTotal: Double
)
