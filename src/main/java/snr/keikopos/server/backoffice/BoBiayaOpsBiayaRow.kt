/*
 * Serializable row carrying one biaya item's id, kode and nama strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaOpsBiayaRow(
    val id: String,
    val kode: String,
    val nama: String
)
