package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hapus satu produk PPOB master. */
@Serializable
data class BoPpobHapusForm(
    val email: String,
    val kode: String,
)
