/*
 * Serializable request body carrying a tenant email and one transaction number.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTransferAksiRequest(val email: String, val noTrx: String)
