package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Unit (nomor seri) pada layar penjualan: harga jual dan hpp unit. */
@Serializable
data class BoPenjualanUnit(
    val id: String,
    val kodeBarang: String,
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 0.0,
    val harga: Double = 0.0,
    val hpp: Double = 0.0,
    val status: String = "",
    val lokasi: String? = null,
)
