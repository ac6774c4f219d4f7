package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Bentuk lama push identitas toko dari perangkat. */
@Serializable
data class CreatePerusahaanRequest(
    val id: String = "",
    val nama: String = "",
    val slogan: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val pkp: Boolean = false,
    val ppnVal: Double? = null,
    val resetFaktur: String? = null,
)
