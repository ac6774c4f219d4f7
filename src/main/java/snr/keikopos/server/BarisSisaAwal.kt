/*
 * Defines one serializable row pairing a string kunci with a Double sisaAwal.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property names as the encoded field names.
 */
@Serializable
data class BarisSisaAwal(val kunci: String, val sisaAwal: Double)
