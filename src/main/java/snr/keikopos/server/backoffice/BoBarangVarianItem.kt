package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Varian satu barang pada layar master barang. */
@Serializable
data class BoBarangVarianItem(
    val id: String,
    val kodeBarang: String?,
    val barcode: String?,
    val atribut1: String?,
    val nilai1: String?,
    val atribut2: String?,
    val nilai2: String?,
    val atribut3: String?,
    val nilai3: String?,
    val stok: Double,
    val hpp: Double?,
    val harga: Double?,
    val isDeleted: Int,
)
