/*
 * Holds a tenant registration result: success flag, optional message and email.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Missing message or email fields decode to their defaults.
 */
@Serializable
data class BoRegisterTenantResponse(
    val success: Boolean,
    val message: String = "",
    val email: String? = null
)
