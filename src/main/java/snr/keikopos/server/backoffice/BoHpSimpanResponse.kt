package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Respon simpan.
 */
@Serializable
data class BoHpSimpanResponse(
    val success: Boolean,
    val message: String,
    val id: String? = null,
    val noTrx: String? = null,
)
