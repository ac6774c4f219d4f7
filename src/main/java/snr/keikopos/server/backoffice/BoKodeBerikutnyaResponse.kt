/*
 * A serializable response carrying a kode; success defaults to true, so only kode must be
 * supplied.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoKodeBerikutnyaResponse(
    val success: Boolean = true,
    val kode: String
)
