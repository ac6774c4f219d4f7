/*
 * Serializable reply with a success flag and a draft list, each defaulted when absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPembelianTempListResponse(
    val success: Boolean = true,
    val items: List<BoPembelianTempDraft> = emptyList()
)
