package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Varian barang pada layar penjualan, dengan harga jual barangnya. */
@Serializable
data class BoPenjualanVarian(
    val id: String,
    val kodeBarang: String? = null,
    val barcode: String? = null,
    val nilai1: String? = null,
    val nilai2: String? = null,
    val labelGabung: String = "",
    val stok: Double = 0.0,
    val harga: Double? = null,
)
