/*
 * Plain serializable data record with no logic of its own.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input lacking isDeleted, because its default of 0 fills the gap.
 */
@Serializable
data class BoMejaItem(
    val id: String,
    val nomor: String,
    val nama: String,
    val kapasitas: Int,
    val lokasi: String,
    val status: String,
    val isDeleted: Int = 0
)
