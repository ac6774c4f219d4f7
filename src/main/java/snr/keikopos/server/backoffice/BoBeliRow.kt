/*
 * Holds one immutable row of text fields, amounts and a flag, encodable by kotlinx.serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming a field changes the encoded format.
 */
@Serializable
data class BoBeliRow(
    val noTrx: String,
    val tanggal: String,
    val jTempo: String,
    val supplier: String,
    val total: Double,
    val tunai: Double,
    val nonTunai: Double,
    val sisa: Double,
    val lunas: Boolean
)
