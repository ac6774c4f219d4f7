package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hapus draft pembelian milik satu pengguna. */
@Serializable
data class BoPembelianTempHapusRequest(
    val email: String = "",
    val userId: String = "",
)
