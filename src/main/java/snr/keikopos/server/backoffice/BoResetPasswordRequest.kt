package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Setel ulang kata sandi master dengan kode OTP. */
@Serializable
data class BoResetPasswordRequest(
    val email: String,
    val code: String,
    val newPassword: String,
)
