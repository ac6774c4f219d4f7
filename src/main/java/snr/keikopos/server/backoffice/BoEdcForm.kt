package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Payload rekening EDC (bank + no. rekening).
 */
@Serializable
internal data class BoEdcForm(
    val email: String,
    val id: String? = null,
    val noAccount: String = "",
    val suffix: String? = null,
    val bank: String? = null
)
