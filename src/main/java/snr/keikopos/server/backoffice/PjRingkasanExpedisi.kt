/*
 * Immutable data class of five Double amounts with value-based equality and a generated copy.
 */
package snr.keikopos.server.backoffice

internal data class PjRingkasanExpedisi(
    val bruto: Double,
    val pph: Double,
    val netoTunai: Double,
    val netoBank: Double,
    val netoBg: Double,
)
