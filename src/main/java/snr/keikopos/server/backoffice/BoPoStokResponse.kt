/*
 * Serializable stock response that pairs rows with a total; every field has a default, so JSON
 * without those keys still decodes.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPoStokResponse(
    val success: Boolean = true,
    val message: String = "",
    val dari: String = "",
    val sampai: String = "",
    val rows: List<BoPoStokBaris> = emptyList(),
    val total: BoPoTotal = BoPoTotal(),
)
