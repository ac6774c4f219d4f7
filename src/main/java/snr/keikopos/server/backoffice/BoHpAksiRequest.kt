/*
 * Serializable request with an id that defaults to empty, plus email and noTrx that are null when
 * absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoHpAksiRequest(
    val email: String? = null,
    val id: String = "",
    val noTrx: String? = null,
)
