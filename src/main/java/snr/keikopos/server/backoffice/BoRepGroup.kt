/*
 * Carries one serializable report group as plain strings: a head block, a detail table with column
 * widths, and a subtotal row.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty list, so absent fields decode as empty.
 */
@Serializable
data class BoRepGroup(
    val headColumns: List<String> = emptyList(),
    val headData: List<String> = emptyList(),
    val detailHeaders: List<String> = emptyList(),
    val detailRows: List<List<String>> = emptyList(),
    val detailColumnWidths: List<String> = emptyList(),
    val subtotalRow: List<String> = emptyList()
)
