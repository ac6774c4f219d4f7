/*
 * Serializable preview result where every field has a default, so omitted fields decode as success
 * true, zero, false or empty strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenutupPreview(
    val success: Boolean = true,
    val tahun: Int = 0,
    val sudahAda: Boolean = false,
    val noJurnal: String = "",
    val pesan: String = ""
)
