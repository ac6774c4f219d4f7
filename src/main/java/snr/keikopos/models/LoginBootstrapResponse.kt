package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Hasil login perangkat: akun tenant dengan token aksesnya, operator dan identitas toko, atau galat. */
@Serializable
data class LoginBootstrapResponse(
    val ok: Boolean = false,
    val master: UsersMasterModel? = null,
    val token: String? = null,
    val users: List<UsersModel> = emptyList(),
    val perusahaan: List<PerusahaanModel> = emptyList(),
    val error: String? = null,
    val retryAfterDetik: Int? = null,
)
