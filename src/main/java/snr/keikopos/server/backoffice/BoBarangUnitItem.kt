package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Unit berbarcode satu barang pada layar master barang. */
@Serializable
data class BoBarangUnitItem(
    val id: String,
    val kodeBarang: String,
    val barcode: String?,
    val nama: String?,
    val stok: Double,
    val hpp: Double,
    val harga: Double,
    val lokasi: String?,
    val status: String,
    val kodeProduksi: String?,
    val noDo: String?,
    val supplierKode: String?,
    val namaSupplier: String?,
    val warna: String?,
    val kondisi: String?,
    val garansi: String?,
    val tanggalBeli: String?,
    val isDeleted: Int,
)
