package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Harga bertingkat (multi satuan) pada layar penjualan. */
@Serializable
data class BoPenjualanMultiPrice(
    val id: String,
    val kode: String? = null,
    val satuan: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val modal: Double? = null,
    val hargaGab: Double? = null,
    val barcode: String? = null,
)
