package snr.keikopos.server

import kotlinx.serialization.Serializable

/** Baris potret satu (device, tabel). */
@Serializable
data class BarisPotret(
    val email: String,
    val device: String,
    val jamTerima: Long,
    val tabel: String,
    val aktif: Long,
    val tomb: Long,
    val rv: Long,
    val pending: Long,
    val nilai: Long,
)
