/*
 * Serializable request carrying an SPK number and an optional email; missing fields fall back to
 * their defaults.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSektorSpkTutupRequest(
    val email: String? = null,
    val noSpk: String = ""
)
