/*
 * A flat record of strings and Doubles that kotlinx.serialization can encode, with no behaviour
 * beyond data-class equality and copying.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * isDeleted is an Int rather than a Boolean, so it serializes as a number.
 */
@Serializable
data class BoHpRiwayatRow(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val pihak: String,
    val namaPihak: String,
    val bayar: Double,
    val tunai: Double,
    val nonTunai: Double,
    val pph23: Double,
    val metodeBayar: String,
    val noFaktur: String,
    val noBG: String,
    val keterangan: String,
    val userId: String,
    val isDeleted: Int,
)
