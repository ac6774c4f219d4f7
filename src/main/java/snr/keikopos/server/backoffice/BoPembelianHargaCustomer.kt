package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Harga beli per tipe customer untuk satu item pembelian.
 *
 * [customerTypeId]: id tipe customer.
 * [tipeCustomer]: label tipe customer.
 * [namaTipe]: nama tipe customer.
 * [harga]: harga beli untuk tipe customer tersebut.
 */
@Serializable
data class BoPembelianHargaCustomer(
    val customerTypeId: String,
    val tipeCustomer: String? = null,
    val namaTipe: String? = null,
    val harga: Double,
)
