/*
 * A serializable result with one required ok flag; every other field has a default.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, only ok must be present; missing texts become null and missing flags false.
 */
@Serializable
data class BoPpobCheckStatusHasil(
    val ok: Boolean,
    val status: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val pending: Boolean = false,
    val sukses: Boolean = false,
    val pesan: String? = null,
)
