/*
 * Holds one serializable row of four required strings: id, functionCode, kodeAkun and keterangan.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoConnectedCoaBaris(
    val id: String,
    val functionCode: String,
    val kodeAkun: String,
    val keterangan: String,
)
