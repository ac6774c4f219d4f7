package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Master supplier untuk Pembelian.
 * Field wajib: kode.
 */
@Serializable
data class BoPembelianSupplierRef(
    val kode: String,
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double = 0.0,
    val kurangBayar: Double = 0.0
)
