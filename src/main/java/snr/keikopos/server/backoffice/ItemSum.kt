/*
 * One item's sales totals with derived margin.
 */
package snr.keikopos.server.backoffice

data class ItemSum(
    val kode: String,
    val nama: String,
    val satuan: String,
    val qty: Double,
    val subTotal: Double,
    val disc: Double,
    val hpp: Double
) {
    /**
     * Subtracts both discount and cost, e.g. 100 - 10 - 60 = 30.
     */
    val margin: Double get() = subTotal - disc - hpp
    val marginPersen: Double get() = if (subTotal > 0.0) margin / subTotal * 100.0 else 0.0
}
