/*
 * Serializable save result: a success flag and message, with noTrx and rowVersion optional because
 * they have defaults.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalUmumSimpanResponse(
    val success: Boolean,
    val message: String,
    val noTrx: String = "",
    val rowVersion: Long = 0L,
)
