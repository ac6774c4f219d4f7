/*
 * Serializable response pairing a success flag with BoPembelianUangMukaRow items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults let an empty object decode as success without items.
 */
@Serializable
data class BoPembelianUangMukaResponse(
    val success: Boolean = true,
    val items: List<BoPembelianUangMukaRow> = emptyList(),
)
