/*
 * Serializable request whose email and kodeCustomer fall back to empty strings when absent from
 * decoded input.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanPerpanjangMemberRequest(
    val email: String = "",
    val kodeCustomer: String = ""
) {
    companion object
}
