/*
 * Holds one row of per-product figures and recomputes two derived values from them on every read,
 * storing neither.
 */
package snr.keikopos.server.backoffice

data class BarisSelisih(
    val tanggal: String,
    val noSpk: String,
    val noNota: String,
    val rekanan: String,
    val produk: String,
    val qty: Double,
    val hargaKesepakatan: Double,
    val nilaiSerah: Double
) {
    val nilaiTerima: Double get() = hargaKesepakatan * qty
    /**
     * Example: qty 2, hargaKesepakatan 5.0 and nilaiSerah 8.0 give nilaiTerima 10.0 and selisih
     * 2.0, which goes negative when nilaiSerah is larger.
     */
    val selisih: Double get() = nilaiTerima - nilaiSerah
}
