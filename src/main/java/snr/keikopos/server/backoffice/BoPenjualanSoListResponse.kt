/*
 * Serializable response wrapping BoPenjualanSoRow items; an omitted success decodes as true and
 * omitted items as an empty list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanSoListResponse(
    val success: Boolean = true,
    val items: List<BoPenjualanSoRow> = emptyList(),
)
