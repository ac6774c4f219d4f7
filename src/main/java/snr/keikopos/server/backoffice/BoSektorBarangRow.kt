/*
 * Serializable row requiring kode and nama; missing satuan and harga decode as "" and 0.0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorBarangRow(
    val kode: String,
    val nama: String,
    val satuan: String = "",
    val harga: Double = 0.0,
)
