/*
 * Immutable summary record whose seven properties all take part in equality and copy.
 */
package snr.keikopos.server.backoffice

internal data class RingkasanCU(
    val jumlahNota: Int, val totalNetto: Double, val discAkhir: Double,
    val charge: Double, val bayar: Double, val sisa: Double, val labaKotor: Double
)
