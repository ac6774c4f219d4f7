package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Unit (nomor seri) barang pada layar transaksi back office. */
@Serializable
data class BoPembelianUnit(
    val id: String,
    val kodeBarang: String,
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 0.0,
    val harga: Double = 0.0,
    val status: String = "",
    val lokasi: String? = null,
    val noDo: String? = null,
    val noTrxBeli: String? = null,
)
