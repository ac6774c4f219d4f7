package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

// Muatan form biaya; hanya email yang wajib diisi.
@Serializable
data class BoBiayaForm(
    val email: String,
    val id: String? = null,
    val kode: String = "",
    val headerId: Int? = null,
    val suffix: String? = null,
    val nama: String? = null,    // nama/label biaya
)
