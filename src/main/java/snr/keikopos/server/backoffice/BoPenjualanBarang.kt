package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Master barang untuk Penjualan Barang.
 */
@Serializable
data class BoPenjualanBarang(
    val kode: String,
    val nama: String? = null,
    val satuan: String? = null,
    val harga: Double = 0.0,
    val hpp: Double = 0.0,
    val lastHpp: Double = 0.0,
    val ongkosAngkut: Double? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val stocked: Int? = null,
    val stok: Double = 0.0,
    val beratSatuan: Double? = null,
)
