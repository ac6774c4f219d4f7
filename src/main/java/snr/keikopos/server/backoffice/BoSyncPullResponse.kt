/*
 * Serializable pull result holding untyped JSON object rows, a Long maxRowVersion and a hasMore
 * flag.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class BoSyncPullResponse(
    val rows: List<JsonObject>,
    val maxRowVersion: Long,
    val hasMore: Boolean,
)
