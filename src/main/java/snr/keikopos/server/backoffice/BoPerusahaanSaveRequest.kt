package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Ubah identitas toko dari menu tools; pkp 0/1, ppnVal 0..100. */
@Serializable
data class BoPerusahaanSaveRequest(
    val email: String,
    val naPer: String,
    val npwp: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int = 0,
    val ppnVal: Double = 0.0,
)
