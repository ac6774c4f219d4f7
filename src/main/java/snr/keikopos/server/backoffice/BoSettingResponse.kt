/*
 * Serializable reply with a success flag defaulting to true, optional perusahaan info, and setting
 * items defaulting to an empty list.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSettingResponse(
    val success: Boolean = true,
    val perusahaan: BoPerusahaanInfo? = null,
    val items: List<BoSettingItem> = emptyList()
)
