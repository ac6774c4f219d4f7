package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Akun tenant di registry; [licenseToken] token lisensi bertanda tangan terakhir. */
@Serializable
data class UsersMasterModel(
    val uid: String = "",
    val email: String = "",
    val nama: String? = null,
    val password: String = "",
    val tanggalRegistrasi: String? = null,
    val expired: String? = null,
    val type: String? = null,
    val kodePerusahaan: String? = null,
    val perusahaanNama: String? = null,
    val perusahaanSlogan: String? = null,
    val perusahaanAlamat: String? = null,
    val perusahaanTlp: String? = null,
    val isPkp: Boolean = false,
    val syncedUpdateAt: Long = 0,
    val dbPath: String? = null,
    val licenseToken: String? = null,
)
