/*
 * Serializable setting pair of a code and its value; terisi falls back to false when omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSettingItem(
    val kode: String,
    val nilai: String,
    val terisi: Boolean = false
)
