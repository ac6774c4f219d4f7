package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Body JSON harga per tipe customer.
 */
@Serializable
data class BoHargaTipeForm(
    val customerTypeId: String,
    val namaTipe: String,
    val harga: Double
)
