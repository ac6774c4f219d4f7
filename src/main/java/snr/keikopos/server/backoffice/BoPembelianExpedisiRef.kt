package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Ekspedisi yang bisa dipilih pada pembelian. */
@Serializable
data class BoPembelianExpedisiRef(
    val id: String,
    val nama: String,
    val alamat: String? = null,
    val telepon: String? = null,
    val npwp: String? = null,
)
