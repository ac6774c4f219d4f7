package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Body JSON harga per tipe customer.
 */
@Serializable
internal data class BoHargaTipeForm(
    val customerTypeId: String,
    val namaTipe: String,
    val harga: Double
)
