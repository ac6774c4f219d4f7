/*
 * Serializable payload carrying optional email and noTrx; absent fields decode to null or empty.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalUmumHapusRequest(
    val email: String? = null,
    val noTrx: String = "",
)
