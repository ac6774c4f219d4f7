package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Line-level data for a pembelian faktur.
 */
@Serializable
data class BoPembelianFakturItem(
    val barcode: String? = null,
    val nama: String = "",
    val qty: Double = 0.0,
    val hargaSatuan: Double = 0.0,
    val discount: Double = 0.0,
    val satuanFaktur: String? = null,
    val konversi: Double = 1.0
)
