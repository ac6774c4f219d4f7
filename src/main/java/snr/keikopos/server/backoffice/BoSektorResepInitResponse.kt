package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Response InitData menu Resep.
 *
 * @property success Status proses backend.
 * @property message Pesan backend atau error.
 * @property barang Daftar baris barang sektor.
 * @property nextNo Nomor resep berikutnya.
 */
@Serializable
data class BoSektorResepInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val barang: List<BoSektorBarangRow> = emptyList(),
    val nextNo: String = ""
)
