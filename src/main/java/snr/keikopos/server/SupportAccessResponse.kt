package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Only success must be present when decoding; every other field falls back to its default.
 */
@Serializable
data class SupportAccessResponse(
    val success: Boolean,
    val message: String? = null,
    val supportToken: String = "",
    val berlakuSampai: String = "",
    val tenants: List<SupportTenant> = emptyList()
)
