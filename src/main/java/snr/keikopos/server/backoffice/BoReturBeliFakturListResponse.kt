/*
 * Serializable reply listing header rows; it defaults to success with an empty list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturBeliFakturListResponse(
    val success: Boolean = true,
    val items: List<BoReturBeliFakturRow> = emptyList()
)
