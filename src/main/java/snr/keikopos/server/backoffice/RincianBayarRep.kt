/*
 * Immutable data class of four Double amounts, compared field by field as a data class.
 */
package snr.keikopos.server.backoffice

internal data class RincianBayarRep(
    val tunai: Double,
    val debetQris: Double,
    val kartuKredit: Double,
    val chargeKartuKredit: Double,
)
