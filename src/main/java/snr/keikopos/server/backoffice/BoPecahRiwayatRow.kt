/*
 * Carries one history row, with totals, location, user and an integer isDeleted value, through
 * kotlinx.serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as the encoded keys.
 */
@Serializable
data class BoPecahRiwayatRow(
    val noTrx: String,
    val tanggal: String,
    val lokasi: String,
    val totalNilai: Double,
    val totalItem: Int,
    val keterangan: String,
    val userId: String,
    val isDeleted: Int
)
