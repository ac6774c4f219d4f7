package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts JSON with missing keys, filling empty
 * lists and strings.
 */
@Serializable
data class BoSektorServisInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val mekanik: List<BoSektorMekanikRow> = emptyList(),
    val device: List<BoSektorDeviceRow> = emptyList(),
    val nextNo: String = "",
)
