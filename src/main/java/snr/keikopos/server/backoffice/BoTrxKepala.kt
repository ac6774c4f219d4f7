package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Kepala nota pada detail transaksi; customer/namaCustomer memuat supplier untuk pembelian. */
@Serializable
data class BoTrxKepala(
    val noTrx: String,
    val tanggal: String,
    val customer: String,
    val namaCustomer: String,
    val total: Double,
    val discAkhir: Double,
    val tunai: Double,
    val nonTunai: Double,
    val sisa: Double,
    val totalQty: Double,
    val statusBayar: String,
    val metodeBayar: String,
    val userId: String,
    val deleted: Int,
)
