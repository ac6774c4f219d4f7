/*
 * Serializable payload carrying only email and kode, both required, with no defaults.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJenisHapus(
    val email: String,
    val kode: String,
)
