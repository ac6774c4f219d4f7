/*
 * Serializable flat row with three String fields, Double qty, subTotal and disc, and an Int
 * jumlahNota.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBeliBarangRow(
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String,
    val qty: Double,
    val subTotal: Double,
    val disc: Double,
    val jumlahNota: Int
)
