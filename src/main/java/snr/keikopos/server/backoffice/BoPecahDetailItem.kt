package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Mewakili satu baris detail pecah barang.
 */
@Serializable
data class BoPecahDetailItem(
    val id:         String,
    val idx:        Int,
    val jenis:      String,
    val tanggal:    String,
    val kodeBarang: String,
    val namaBarang: String,
    val hpp:        Double,
    val qty:        Double,
    val satuan:     String,
    val subTotal:   Double,
    val lokasi:     String,
    val isDeleted:  Int
)
