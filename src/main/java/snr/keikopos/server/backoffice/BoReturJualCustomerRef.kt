/*
 * Serializable customer record where only kode is required, and missing fields decode to null or
 * 0.0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturJualCustomerRef(
    val kode: String,
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double = 0.0,
    val kurangBayar: Double = 0.0,
)
