package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu baris saran order PO: stok, penjualan periode dan jumlah order per barang. */
@Serializable
data class BoPoStokBaris(
    val kode: String,
    val nama: String,
    val satuan: String,
    val supplier: String,
    val supplierNama: String,
    val hpp: Double,
    val harga: Double,
    val stok: Double,
    val terjual: Double,
    val order: Double,
    val nilaiOrder: Double,
    val gaya: String,
)
