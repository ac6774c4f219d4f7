/*
 * Serializable data record pairing an entity string with a Long seq; neither has a default.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSyncChannel(
	val entity: String,
	val seq: Long,
)
