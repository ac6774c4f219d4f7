package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.JualHeadModel

/**
 * Respons detail penjualan untuk backoffice.
 */
@Serializable
data class BoPenjualanDetailResponse(
    val success: Boolean = true,
    val head: JualHeadModel? = null,
    val details: List<BoPenjualanDetailItem> = emptyList(),
    val pelunasanTercatat: Double = 0.0,
    val customer: BoPenjualanCustomerRef? = null,
    /** Info pembatalan (void) penjualan. */
    val voidInfo: BoPenjualanVoidInfo? = null,
)
