package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Kandidat pencocokan baris faktur ke master barang. */
@Serializable
data class BoPembelianFakturKandidat(
    val kode: String,
    val nama: String? = null,
    val satuan: String? = null,
    val hpp: Double = 0.0,
    val harga: Double = 0.0,
    val skor: Int = 0,
)
