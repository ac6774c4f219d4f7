/*
 * One sales summary row for an item, tagged with its category.
 */
package snr.keikopos.server.backoffice

data class BarisSum(
    val jenisKode: String,
    val jenisNama: String,
    val kode: String,
    val nama: String,
    val satuan: String,
    val subTotal: Double,   // setelah diskon
    val disc: Double,
    val hpp: Double,
    val qty: Double
) {
    /**
     * Adds the discount back to the net subTotal, e.g. 90 + 10 = 100.
     */
    val subTotalBruto: Double get() = subTotal + disc
}
