/*
 * Serializable form whose defaults let decoding accept input that lacks any field.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPpobDepositForm(
    val email: String = "",
    val jumlah: Double = 0.0,
    val bank: String = ""
)
