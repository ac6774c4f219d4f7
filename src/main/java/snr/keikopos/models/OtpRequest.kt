package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Permintaan kirim OTP; [phone] bila kode juga dikirim lewat WhatsApp. */
@Serializable
data class OtpRequest(
    val email: String? = null,
    val phone: String? = null,
)
