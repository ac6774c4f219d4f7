/*
 * Serializable reply carrying a success flag, defaulting true, and pending rows, defaulting empty.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanPendingListResponse(
    val success: Boolean = true,
    val items: List<BoPenjualanPendingRow> = emptyList(),
)
