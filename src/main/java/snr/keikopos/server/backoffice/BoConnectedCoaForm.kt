/*
 * Serializable form payload in which id and keterangan default to null when omitted, while email,
 * functionCode and kodeAkun must be present.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoConnectedCoaForm(
    val email: String,
    val id: String? = null,
    val functionCode: String,
    val kodeAkun: String,
    val keterangan: String? = null,
)
