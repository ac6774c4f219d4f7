/*
 * Serializable row; when decoding, absent kodeBarang and unitId become null, and absent qty and
 * hpp become 0.0.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoReturBeliNotaAsalRow(
    val kodeBarang: String? = null,
    val unitId: String? = null,
    val qty: Double = 0.0,
    val hpp: Double = 0.0,
)
