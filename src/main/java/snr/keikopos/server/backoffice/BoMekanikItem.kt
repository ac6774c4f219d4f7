/*
 * Holds a kotlinx-serializable record whose isDeleted field takes 0 when missing from decoded
 * input.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoMekanikItem(
    val id: String,
    val nama: String,
    val spesialisasi: String?,
    val tarifPerJam: Double,
    val status: String,
    val isDeleted: Int = 0
)
