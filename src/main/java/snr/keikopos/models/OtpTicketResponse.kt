package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Hasil verifikasi OTP; bila sah membawa tiket registrasi dan status email di registry. */
@Serializable
data class OtpTicketResponse(
    val success: Boolean = false,
    val message: String = "",
    val registrationTicket: String? = null,
    val emailTerdaftar: Boolean? = null,
)
