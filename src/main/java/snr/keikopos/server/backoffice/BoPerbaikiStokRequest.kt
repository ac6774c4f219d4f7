/*
 * Kotlinx-serializable data with a required email, while kode, mode and konfirmasi take their
 * defaults when absent from input.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPerbaikiStokRequest(
    val email: String,
    val kode: List<String> = emptyList(),
    val mode: String = "repair",
    val konfirmasi: String = "",
)
