package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu baris barang terjual pada laporan item, dengan laba dan persentasenya. */
@Serializable
data class BoItemRow(
    val noTrx: String,
    val tanggal: String,
    val idx: Int,
    val jenis: String,
    val kode: String,
    val namaBarang: String,
    val satuan: String,
    val lokasi: String,
    val qty: Double,
    val harga: Double,
    val discount: Double,
    val subTotal: Double,
    val subHpp: Double,
    val laba: Double,
    val labaPersen: Double,
    val namaCustomer: String,
    val user: String,
)
