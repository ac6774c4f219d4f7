/*
 * Groups item summaries under one category; each total is recomputed from items on every read.
 */
package snr.keikopos.server.backoffice

data class GrupSum(
    val jenisKode: String,
    val jenisNama: String,
    val items: List<ItemSum>
) {
    val qty: Double      get() = items.sumOf { it.qty }
    val subTotal: Double get() = items.sumOf { it.subTotal }
    val disc: Double     get() = items.sumOf { it.disc }
    val hpp: Double      get() = items.sumOf { it.hpp }
    val margin: Double   get() = items.sumOf { it.margin }
    /**
     * Zero or negative subTotal yields 0; otherwise margin 30 over subTotal 200 gives 15.
     */
    val marginPersen: Double get() = if (subTotal > 0.0) margin / subTotal * 100.0 else 0.0
}
