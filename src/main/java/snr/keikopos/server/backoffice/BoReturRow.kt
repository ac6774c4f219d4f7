/*
 * Carries one serializable backoffice row; its deleted flag is an Int, not a Boolean.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturRow(
    val noTrx: String,
    val tanggal: String,
    val pihak: String,
    val nilai: Double,
    val metodeBayar: String,
    val noFakturPotong: String,
    val isDeleted: Int,
)
