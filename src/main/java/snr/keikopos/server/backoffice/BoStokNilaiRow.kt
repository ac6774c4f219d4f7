package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Baris nilai stok per produk. */
@Serializable
data class BoStokNilaiRow(
    val kode: String,
    val nama: String,
    val jenis: String,
    val satuan: String,
    val hpp: Double,
    val harga: Double,
    val stok: Double,
    val nilai: Double,
)
