package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Response untuk init-pecah. */
@Serializable
data class BoPecahInitResponse(
    val success: Boolean = true,
    val nextNoTrx: String = "",
    val lokasiList: List<String> = emptyList(),
    val hppMetode: String = "RATA_RATA"
)
