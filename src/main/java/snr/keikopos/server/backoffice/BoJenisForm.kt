/*
 * Serializable payload of email and kode; nama defaults to null when absent.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJenisForm(
    val email: String,
    val kode: String,
    val nama: String? = null,
)
