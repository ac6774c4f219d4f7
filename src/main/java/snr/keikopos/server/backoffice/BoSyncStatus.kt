/*
 * Serializable sync-status payload with a flag, server time, seqMaksimum and three record lists.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so absent keys still decode.
 */
@Serializable
data class BoSyncStatus(
    val success: Boolean = true,
    val serverTime: Long = 0,
    val seqMaksimum: Long = 0,
    val perangkat: List<BoSyncDevice> = emptyList(),
    val kanal: List<BoSyncChannel> = emptyList(),
    val jejakPush: List<BoSyncPush> = emptyList(),
)
