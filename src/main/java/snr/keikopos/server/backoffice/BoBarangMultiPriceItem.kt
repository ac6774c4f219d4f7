package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Harga bertingkat satu barang pada layar master barang. */
@Serializable
data class BoBarangMultiPriceItem(
    val id: String,
    val kode: String?,
    val satuan: String?,
    val qty: Double?,
    val harga: Double?,
    val hargaGab: Double?,
    val barcode: String?,
    val isDeleted: Int,
)
