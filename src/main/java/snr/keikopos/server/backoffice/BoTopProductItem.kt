/*
 * Serializable data holder for a kode, nama, quantity and total value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTopProductItem(
    val kode: String,
    val nama: String,
    val qty: Double,
    val totalNilai: Double,
)
