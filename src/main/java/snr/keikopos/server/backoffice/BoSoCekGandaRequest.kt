/*
 * Request body in which every field has a default, so missing JSON keys decode to empty strings or
 * null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSoCekGandaRequest(
    val email: String = "",
    val kodeBarang: String = "",
    val lokasi: String? = null,
    val id: String? = null,
    val tanggal: String? = null
)
