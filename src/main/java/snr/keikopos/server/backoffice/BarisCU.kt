/*
 * Immutable row holding transaction fields with one item's prices and subtotals; generated
 * equality and copy cover all thirteen properties.
 */
package snr.keikopos.server.backoffice

internal data class BarisCU(
    val namaPelanggan: String, val noTrx: String, val tanggal: String,
    val idx: Int, val kode: String, val nama: String, val satuan: String,
    val hpp: Double, val harga: Double, val quantity: Double,
    val subHpp: Double, val subTotal: Double, val subDiscount: Double
)
