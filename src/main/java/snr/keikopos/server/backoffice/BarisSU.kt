/*
 * Immutable row of transaction and item fields plus kodeSupplier; equality covers all thirteen
 * properties, and destructuring follows their declaration order.
 */
package snr.keikopos.server.backoffice

internal data class BarisSU(
    val noTrx: String, val tanggal: String, val idx: Int,
    val customer: String, val kodeBarang: String, val namaBarang: String,
    val satuan: String, val qty: Double, val harga: Double,
    val subDiscount: Double, val subHpp: Double, val subTotal: Double,
    val kodeSupplier: String
)
