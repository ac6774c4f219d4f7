/*
 * Serializable record holding kodeAkun as a string and jumlahBaris as an integer.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoAkunInvalid(
    val kodeAkun: String,
    val jumlahBaris: Int
)
