package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Harga penjualan per tipe customer. */
@Serializable
data class BoPenjualanHargaCustomer(
    val customerTypeId: String,
    val tipeCustomer: String? = null,
    val namaTipe: String? = null,
    val harga: Double,
)
