package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Detail transaksi: kepala dan rincian */
@Serializable
data class BoTrxDetailResponse(
    val success: Boolean,
    val message: String,
    val kepala: BoTrxKepala?,
    val rincian: List<BoTrxRincianRow>,
)
