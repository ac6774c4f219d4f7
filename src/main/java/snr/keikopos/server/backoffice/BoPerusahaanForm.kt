package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form identitas perusahaan dari layar master. */
@Serializable
data class BoPerusahaanForm(
    val email: String,
    val id: String? = null,
    val naPer: String? = null,
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int? = null,
    val ppnVal: Double? = null,
    val pointKonversi: Double? = null,
    val resetFaktur: String? = null,
    val tipeUsaha: String? = null,
)
