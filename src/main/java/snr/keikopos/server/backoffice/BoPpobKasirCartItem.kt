package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Baris keranjang hasil transaksi PPOB, siap dimasukkan ke nota penjualan. */
@Serializable
data class BoPpobKasirCartItem(
    val id: String,
    val namaProduk: String,
    val satuan: String,
    val barcode: String,
    val jumlah: Double,
    val multiplier: Double,
    val hargaProdukSatuan: Double,
    val hpp: Double,
    val hargaProduk: Double,
    val hppTotal: Double,
    val discountTotal: Double,
    val refund: Double,
    val keteranganTransaksi: String,
    val snTransaksi: String?,
    val ppobStatus: String,
    val kategoriHarga: String,
)
