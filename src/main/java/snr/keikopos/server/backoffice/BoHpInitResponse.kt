/*
 * Serializable reply; its defaults let absent fields decode as success true, empty nextNoTrx and
 * no banks.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHpInitResponse(
    val success  : Boolean = true,
    val nextNoTrx: String  = "",
    val banks    : List<BoPenjualanBank> = emptyList(),
)
