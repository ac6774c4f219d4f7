/*
 * Serializable result holding a success flag, message and optional date string.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults fill in any fields missing from decoded input.
 */
@Serializable
data class BoPenjualanPerpanjangMemberResponse(
    val success: Boolean = false,
    val message: String = "",
    val tglAkhirPoint: String? = null
)
