/*
 * Serializable per-supplier row with a note count and four Double amounts that nothing here checks
 * against each other.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoBeliSupplierRow(
    val supplier: String,
    val namaSupplier: String,
    val jumlahNota: Int,
    val total: Double,
    val tunai: Double,
    val nonTunai: Double,
    val sisa: Double,
)
