package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Registrasi tenant baru, dibuktikan dengan [otp] atau [registrationTicket]. */
@Serializable
data class RegisterWithOtpRequest(
    val email: String = "",
    val password: String = "",
    val nama: String? = null,
    val otp: String = "",
    val registrationTicket: String? = null,
    val type: String? = null,
    val promoCode: String? = null,
    val promoTipe: String? = null,
    val perusahaanNama: String? = null,
    val perusahaanSlogan: String? = null,
    val perusahaanAlamat: String? = null,
    val perusahaanTlp: String? = null,
    val isPkp: Boolean = false,
    val perusahaanTipeUsaha: String? = null,
    val permissionList: List<String>? = null,
)
