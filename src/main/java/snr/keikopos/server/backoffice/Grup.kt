/*
 * Employee record with identity fields and mutable bruto and pph totals starting at zero.
 */
package snr.keikopos.server.backoffice

data class Grup(
    val karyawanId: String,
    val nama: String,
    val nik: String,
    val npwp: String,
    val label: String,
    val urut: String,
    var bruto: Double = 0.0,
    var pph: Double = 0.0
)
