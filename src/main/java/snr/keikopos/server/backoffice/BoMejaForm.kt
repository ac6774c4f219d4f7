package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan meja; nomor unik per toko. */
@Serializable
data class BoMejaForm(
    val email: String,
    val id: String? = null,
    val nomor: String,
    val nama: String = "",
    val kapasitas: Int = 0,
    val lokasi: String = "",
    val status: String = "",
)
