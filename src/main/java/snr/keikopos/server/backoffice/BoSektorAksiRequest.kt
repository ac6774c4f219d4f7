/*
 * Serializable request whose email and id may be omitted; decoding then yields null and "".
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorAksiRequest(
    val email: String? = null,
    val id: String = "",
)
