package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Status sinkronisasi push dari POS.
 */
@Serializable

data class BoSyncPush(

    /**

     * Waktu sinkronisasi

     */
    val waktu: Long,
    val deviceId: String? = null,
    val entity: String,
    val status: Int,
    val seq: Long
)
