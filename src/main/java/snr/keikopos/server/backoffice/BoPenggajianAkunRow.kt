/*
 * Serializable row pairing an account code and name with a header id.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenggajianAkunRow(
    val kodeAkun: String,
    val nama: String,
    val headerId: Int,
)
