package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Back-office operator login response */
@Serializable
data class BoLoginOperatorResponse(
    val success: Boolean,
    val message: String = "",
    val userId: String? = null,
    val userName: String? = null,
    val level: String? = null,
    val token: String? = null,
    val permissions: List<String> = emptyList(),
    val perusahaanNama: String? = null,
)
