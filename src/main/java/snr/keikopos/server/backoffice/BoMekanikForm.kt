package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan mekanik; id kosong = mekanik baru. */
@Serializable
data class BoMekanikForm(
    val email: String,
    val id: String? = null,
    val nama: String,
    val spesialisasi: String? = null,
    val tarifPerJam: Double = 0.0,
    val status: String = "",
)
