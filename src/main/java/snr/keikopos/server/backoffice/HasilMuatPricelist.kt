/*
 * Immutable holder for two integer results, jumlah and kunciDipindah.
 */
package snr.keikopos.server.backoffice

internal class HasilMuatPricelist(val jumlah: Int, val kunciDipindah: Int)
