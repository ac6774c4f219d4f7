/*
 * Serializable label record where kode must be non-null, every other field accepts null, and the
 * last three default to null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoUnitLabel(
    val barcode: String?,
    val nama: String?,
    val kode: String,
    val harga: Double? = null,
    val kodeProduksi: String? = null,
    val lokasi: String? = null,
)
