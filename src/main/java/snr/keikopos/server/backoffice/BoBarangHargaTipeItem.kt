/*
 * Serializable record of customerTypeId, namaTipe and a Double harga; no field has a default, so
 * decoding needs all three.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBarangHargaTipeItem(
    val customerTypeId: String,
    val namaTipe:       String,
    val harga:          Double,
)
