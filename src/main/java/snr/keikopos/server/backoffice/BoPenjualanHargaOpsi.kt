/*
 * Holds one option as a serializable pair of a text label and a Double harga.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is missing.
 */
@Serializable
data class BoPenjualanHargaOpsi(
    val label: String,
    val harga: Double,
)
