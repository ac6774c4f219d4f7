/*
 * Immutable row of text fields, three Double amounts and an Int isDeleted, which
 * kotlinx.serialization can encode and decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Serialized keys come from the property names, so renaming a property changes the format.
 */
@Serializable
data class BoBiayaOpsRow(
    val id          : String,
    val noTrx       : String,
    val tanggal     : String,
    val kodeBiaya   : String,
    val namaBiaya   : String,
    val jumlah      : Double,
    val tunai       : Double,
    val nonTunai    : Double,
    val bank        : String,
    val keterangan  : String,
    val kodeAkun    : String,
    val userId      : String,
    val lokasi      : String,
    val isDeleted   : Int,
)
