package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Form simpan unit berbarcode; id kosong = unit baru. */
@Serializable
data class BoUnitForm(
    val email: String,
    val id: String? = null,
    val kode: String,
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double = 0.0,
    val lokasi: String? = null,
    val status: String = "",
    val kodeProduksi: String? = null,
    val noDo: String? = null,
    val supplierKode: String? = null,
    val namaSupplier: String? = null,
    val warna: String? = null,
    val kondisi: String? = null,
    val garansi: String? = null,
    val tanggalBeli: String? = null,
)
