package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Margin per barang pada periode laporan. */
@Serializable
data class BoMarginRow(
    val kodeBarang: String,
    val namaBarang: String,
    val jenis: String,
    val satuan: String,
    val qty: Double,
    val subTotal: Double,
    val diskon: Double,
    val hpp: Double,
    val laba: Double,
    val marginPersen: Double,
    val jumlahNota: Int,
)
