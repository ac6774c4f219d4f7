package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Varian barang pada layar transaksi back office; labelGabung = nilai varian yang digabung. */
@Serializable
data class BoPembelianVarian(
    val id: String,
    val kodeBarang: String? = null,
    val barcode: String? = null,
    val nilai1: String? = null,
    val nilai2: String? = null,
    val labelGabung: String = "",
    val stok: Double = 0.0,
)
