package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan harga bertingkat; id kosong = baris baru. */
@Serializable
data class BoMultiPriceForm(
    val email: String,
    val id: String? = null,
    val kode: String,
    val satuan: String,
    val qty: Double? = null,
    val harga: Double? = null,
    val hargaGab: Double? = null,
    val barcode: String? = null,
)
