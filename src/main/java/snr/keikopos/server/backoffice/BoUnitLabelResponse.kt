/*
 * Serializable wrapper for a list of labels; with no arguments it reports success and holds no
 * items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoUnitLabelResponse(
    val success: Boolean = true,
    val items: List<BoUnitLabel> = emptyList(),
)
