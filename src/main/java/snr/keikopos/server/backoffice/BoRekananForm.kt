package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan rekanan; id kosong = rekanan baru. */
@Serializable
data class BoRekananForm(
    val email: String,
    val id: String? = null,
    val nama: String,
    val alamat: String? = null,
    val telepon: String? = null,
    val kontak: String? = null,
    val jenisProses: String? = null,
    val npwp: String? = null,
    val keterangan: String? = null,
)
