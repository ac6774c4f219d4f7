package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan varian barang; id kosong = varian baru. */
@Serializable
data class BoVarianForm(
    val email: String,
    val id: String? = null,
    val kode: String,
    val barcode: String? = null,
    val atribut1: String? = null,
    val nilai1: String? = null,
    val atribut2: String? = null,
    val nilai2: String? = null,
    val atribut3: String? = null,
    val nilai3: String? = null,
    val stok: Double = 0.0,
    val hpp: Double? = null,
    val harga: Double? = null,
)
