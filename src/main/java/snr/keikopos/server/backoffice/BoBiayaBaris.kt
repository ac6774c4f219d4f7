/*
 * Serializable row with a nullable nama, where isDeleted falls back to 0 when decoded input omits
 * it.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBiayaBaris(
    val id: String,
    val kode: String,
    val nama: String?,
    val isDeleted: Int = 0,
)
