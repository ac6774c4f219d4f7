/*
 * Serializable row of id, name and groupId, where kategoriId defaults to 0 when it is omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAkunHeaderBaris(
    val id: Int,
    val nama: String,
    val groupId: Int,
    val kategoriId: Int = 0
)
