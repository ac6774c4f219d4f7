package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan garansi; id kosong = garansi baru. */
@Serializable
data class BoWarrantyForm(
    val email: String,
    val id: String? = null,
    val kodeBarang: String? = null,
    val serviceNoTrx: String? = null,
    val lamaGaransi: Int = 0,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val status: String = "",
    val catatan: String? = null,
)
