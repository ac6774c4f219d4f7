/*
 * Serializable reply carrying a success flag, a message, a nullable header row and its detail
 * rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturDetailResponse(
    val success: Boolean,
    val message: String,
    val kepala: BoReturRow?,
    val rincian: List<BoReturRincianRow>
)
