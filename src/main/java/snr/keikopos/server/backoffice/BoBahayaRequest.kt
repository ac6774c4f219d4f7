/*
 * Carries a serializable request with a required email.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit konfirmasi and sejakTanggal.
 */
@Serializable
data class BoBahayaRequest(
    val email: String,
    val konfirmasi: String = "",
    val sejakTanggal: String? = null,
)
