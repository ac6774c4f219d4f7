/*
 * Serializable reply whose fields all have defaults: true, empty string, empty list, zero.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding still succeeds when any key is absent.
 */
@Serializable
data class BoSoInitResponse(
    val success: Boolean = true,
    val nextNoTrx: String = "",
    val lokasiList: List<String> = emptyList(),
    val opnameHariIni: Int = 0
)
