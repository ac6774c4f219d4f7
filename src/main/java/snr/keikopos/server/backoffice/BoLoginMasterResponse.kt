/*
 * Serializable reply to a back-office master login, carrying a success flag, a message, optional
 * session details, operators, an OTP flag and a retry delay.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field except success has a default, so decoding accepts JSON that leaves those fields out.
 */
@Serializable
data class BoLoginMasterResponse(
    val success: Boolean,
    val message: String = "",

    val token: String? = null,
    val email: String? = null,
    val perusahaanNama: String? = null,
    val expired: String? = null,
    val operators: List<BoOperatorItem> = emptyList(),

    val otpRequired: Boolean = false,

    val retryAfterDetik: Int? = null
)
