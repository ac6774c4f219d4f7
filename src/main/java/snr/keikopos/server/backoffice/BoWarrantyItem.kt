package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Item garansi back-office.
 */
@Serializable
data class BoWarrantyItem(
    val id: String,
    val kodeBarang: String?,
    val serviceNoTrx: String?,
    val lamaGaransi: Int,
    val tglMulai: String?,
    val tglSelesai: String?,
    val status: String,
    val catatan: String?,
    val isDeleted: Int = 0,
)
