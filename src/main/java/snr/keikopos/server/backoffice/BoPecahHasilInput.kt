/*
 * Serializable input line keyed by kode; qty or hargaMaster left out of the input decode as 0.0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPecahHasilInput(
    val kode: String,
    val qty: Double = 0.0,
    val hargaMaster: Double = 0.0
)
