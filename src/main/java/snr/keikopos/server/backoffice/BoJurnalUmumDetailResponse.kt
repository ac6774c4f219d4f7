/*
 * Serializable response carrying a success flag, a message, an optional head, detail rows and two
 * totals.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class BoJurnalUmumDetailResponse(
    val success: Boolean = true,
    val message: String = "",
    val head: BoJurnalUmumHeadDto? = null,
    val details: List<BoJurnalUmumDetailDto> = emptyList(),
    val totalDebet: Double = 0.0,
    val totalKredit: Double = 0.0
)
