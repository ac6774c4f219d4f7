package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Simpan keranjang penjualan sebagai nota tertunda (pending). */
@Serializable
data class BoPenjualanPendingSimpanRequest(
    val tanggal: String? = null,
    val kodeCustomer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val items: List<BoPenjualanItem> = emptyList(),
)
