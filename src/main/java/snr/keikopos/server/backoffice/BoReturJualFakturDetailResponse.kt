/*
 * Serializable reply that pairs an optional BoReturJualFakturRow head with its detail items; built
 * with defaults, it reports success with no data.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturJualFakturDetailResponse(
    val success: Boolean = true,
    val head: BoReturJualFakturRow? = null,
    val items: List<BoReturJualFakturDetailItem> = emptyList()
)
