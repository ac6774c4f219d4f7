/*
 * Serializable data row for one recent sale; lunas is true unless the input sets it.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoRecentSaleItem(
    val noTrx: String,
    val tanggal: String,
    val customer: String,
    val total: Double,
    val metode: String,
    val lunas: Boolean = true
)
