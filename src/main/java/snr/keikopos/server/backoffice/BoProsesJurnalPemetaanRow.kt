/*
 * Holds one kotlinx-serializable row of three strings: functionCode, kodeAkun and keterangan.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoProsesJurnalPemetaanRow(
    val functionCode: String,
    val kodeAkun: String,
    val keterangan: String
)
