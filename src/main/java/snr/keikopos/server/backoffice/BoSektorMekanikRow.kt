/*
 * Serializable row with a required id and nama; spesialisasi and tarifPerJam default to empty and
 * zero when omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorMekanikRow(
    val id: String,
    val nama: String,
    val spesialisasi: String = "",
    val tarifPerJam: Double = 0.0,
)
