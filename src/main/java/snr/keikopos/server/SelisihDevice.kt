/*
 * Holds one device string plus six Long values as a serializable record.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates this class's serializer, so renaming a property changes its
 * encoded key.
 */
@Serializable
data class SelisihDevice(
    val device: String,
    val aktif: Long,
    val tomb: Long,
    val rv: Long,
    val pending: Long,
    val nilai: Long,
    val jamTerima: Long,
)
