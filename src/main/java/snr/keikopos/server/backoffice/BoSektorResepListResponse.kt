/*
 * Holds a success flag, message, paging numbers and a list of BoSektorResepRow items.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes each property under its own Kotlin name.
 */
@Serializable
data class BoSektorResepListResponse(
    val success: Boolean,
    val message: String,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val items: List<BoSektorResepRow>,
)
