package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Satu baris barang untuk kebutuhan Back Office.
 */
@Serializable
data class BoBarangBaris(
    val id: String,
    val kode: String,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val disc: Double? = null,
    val status: Int? = null,
    val stocked: Int? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val tipeProduk: String? = null,
    val lastHpp: Double? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0L,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val margin: Double = 0.0,
    val stokTotal: Double = 0.0,
    val jumlahLokasi: Int = 0,
)
