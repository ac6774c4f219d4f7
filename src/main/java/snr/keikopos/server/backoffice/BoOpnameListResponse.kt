/*
 * Serializable reply carrying one page of BoOpnameRow items with paging fields and a status
 * message.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Property names become the encoded field names, so renaming them changes the wire format.
 */
@Serializable
data class BoOpnameListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoOpnameRow>
)
