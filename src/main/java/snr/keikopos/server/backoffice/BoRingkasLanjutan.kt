/*
 * Holds one serializable record of an Int field and five Double amounts.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoRingkasLanjutan(
    val jumlahNota: Int,
    val total: Double,
    val tunai: Double,
    val nonTunai: Double,
    val sisa: Double,
    val diskon: Double,
)
