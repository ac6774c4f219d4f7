/*
 * Serializable record pairing a transaction number and amount with note, user and location.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Input may omit tanggal, kodeAkun and isDeleted, which then default to null, null and 0.
 */
@Serializable
data class BoKasItem(
    val id: String,
    val noTrx: String,
    val tanggal: String? = null,
    val kodeAkun: String? = null,
    val jumlah: Double,
    val keterangan: String,
    val userId: String,
    val lokasi: String,
    val isDeleted: Int = 0
)
