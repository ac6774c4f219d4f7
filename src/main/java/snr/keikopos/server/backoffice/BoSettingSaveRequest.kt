/*
 * Serializable save request in which only email must be supplied; bagian, perusahaan and items
 * fall back to their defaults when absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSettingSaveRequest(
    val email: String,
    val bagian: String = "",
    val perusahaan: BoPerusahaanInfo? = null,
    val items: List<BoSettingItem> = emptyList()
)
