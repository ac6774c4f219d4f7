/*
 * Serializable form that requires email and kode; if id or nama is omitted, it decodes as null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLokasiForm(
    val email : String,
    val id: String? = null,
    val kode: String,
    val nama: String? = null
)
