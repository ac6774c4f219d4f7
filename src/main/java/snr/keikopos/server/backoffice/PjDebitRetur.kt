/*
 * Immutable holder of three Double amounts, compared and copied by value as a data class.
 */
package snr.keikopos.server.backoffice

internal data class PjDebitRetur(val tunai: Double, val nonTunai: Double, val potongNota: Double)
