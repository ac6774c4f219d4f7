/*
 * Holds one transaction detail row as plain values that kotlinx.serialization can encode and
 * decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * subTotal is stored as given, not computed from qty, harga or disc.
 */
@Serializable
data class BoTrxRincianRow(
    val idx: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String,
    val qty: Double,
    val harga: Double,
    val disc: Double,
    val subTotal: Double
)
