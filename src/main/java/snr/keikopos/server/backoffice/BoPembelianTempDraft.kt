package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Draft pembelian yang disimpan sementara (TempTransaksi). */
@Serializable
data class BoPembelianTempDraft(
    val id: String,
    val noTrx: String,
    val userId: String,
    val headJson: String,
    val detailsJson: String,
    val extraJson: String? = null,
    val updatedAt: Long = 0,
)
