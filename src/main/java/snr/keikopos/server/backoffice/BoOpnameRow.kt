/*
 * Immutable record holding one row of text fields, Double amounts and an Int isDeleted value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class BoOpnameRow(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val kodeBarang: String,
    val namaBarang: String,
    val lokasi: String,
    val sebelum: Double,
    val sekarang: Double,
    val selisih: Double,
    val hpp: Double,
    val subTotal: Double,
    val keterangan: String,
    val isDeleted: Int
)
