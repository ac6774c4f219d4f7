/*
 * Serializable form carrying an email, refId and jenis for a status check.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults: empty strings, and jenis becomes PRABAYAR.
 */
@Serializable
data class BoPpobCheckStatusForm(
    val email : String = "",
    val refId : String = "",
    val jenis : String = "PRABAYAR"
)
