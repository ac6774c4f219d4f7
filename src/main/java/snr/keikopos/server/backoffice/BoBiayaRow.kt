/*
 * Serializable row whose seven fields all lack defaults, so kotlinx decoding fails if any is
 * missing; tanggal is kept as a String.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaRow(
    val noTrx: String,
    val tanggal: String,
    val namaBiaya: String,
    val jumlah: Double,
    val tunai: Double,
    val nonTunai: Double,
    val keterangan: String
)
