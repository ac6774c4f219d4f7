/*
 * Serializable result with a success flag, a next number string, a location list and a method
 * name.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds even when input omits any field.
 */
@Serializable
data class BoTransferInitResponse(
    val success: Boolean = true,
    val nextNoTrx: String = "",
    val lokasiList: List<String> = emptyList(),
    val hppMetode: String = "RATA_RATA"
)
