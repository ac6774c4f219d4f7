/*
 * Serializable row with id, kode, nullable nama, and an integer isDeleted that defaults to 0 when
 * omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLokasiBaris(
    val id: String,
    val kode: String,
    val nama: String?,
    val isDeleted: Int = 0
)
