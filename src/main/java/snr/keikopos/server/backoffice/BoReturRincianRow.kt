/*
 * Serializable record of one item line carrying quantity, price, a subtotal and an integer
 * deletion flag.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The subTotal value is stored as given; nothing here derives it from qty and harga.
 */
@Serializable
data class BoReturRincianRow(
    val idx: Int,
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String,
    val qty: Double,
    val harga: Double,
    val subTotal: Double,
    val isDeleted: Int
)
