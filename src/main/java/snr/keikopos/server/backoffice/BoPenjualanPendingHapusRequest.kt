/*
 * Serializable request holding email and noTrx, both defaulted so decoding accepts input missing
 * either field.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanPendingHapusRequest(
    val email: String = "",
    val noTrx: String = "",
)
