/*
 * Serializable record of kode, nama, Int jumlah and Double nilai; all four fields are required
 * when decoding.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoProsesJurnalAkanRow(
    val kode: String,
    val nama: String,
    val jumlah: Int,
    val nilai: Double
)
