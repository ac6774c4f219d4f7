/*
 * Immutable data class of three Double amounts; equals, hashCode and copy use all three.
 */
package snr.keikopos.server.backoffice

internal data class PjReturBeli(val persediaan: Double, val ppn: Double, val biaya: Double)
