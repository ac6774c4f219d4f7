/*
 * Serializable request holding email, bulan and tahun, where konfirmasi may be omitted and then
 * defaults to an empty string.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTutupBukuRequest(
    val email: String,
    val bulan: Int,
    val tahun: Int,
    val konfirmasi: String = ""
)
