/*
 * Kotlinx-serializable data holding an email string and an integer tahun.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenutupRequest(val email: String, val tahun: Int)
