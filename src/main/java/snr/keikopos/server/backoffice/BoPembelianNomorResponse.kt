/*
 * Serializable reply carrying nomor; success is true unless set otherwise.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPembelianNomorResponse(
    val success: Boolean = true,
    val nomor: String,
)
