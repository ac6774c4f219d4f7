/*
 * Reply body returning stored sales settings alongside a success flag and message.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only settings lacks a default, so every caller must supply it.
 */
@Serializable
data class BoPenjualanSimpanSettingsResponse(
    val success: Boolean = true,
    val message: String = "Pengaturan penjualan berhasil disimpan",
    val settings: BoPenjualanSettings
)
