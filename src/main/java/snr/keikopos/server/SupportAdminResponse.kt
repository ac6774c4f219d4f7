/*
 * Serializable reply holding a success flag plus optional message, admin names and sumber.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Null defaults make those three keys optional when decoding.
 */
@Serializable
internal data class SupportAdminResponse(
    val success: Boolean,
    val message: String? = null,
    val admins: List<String>? = null,
    val sumber: String? = null
)
