package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Permintaan pemeliharaan data backoffice.
 *
 * @param email  e-mail akun BO.
 * @param konfirmasi teks konfirmasi operasi (default kosong).
 * @param umurHari batas umur data dalam hari (default 30).
 * @param sejakTanggal opsional: tanggal batas.
 */
@Serializable
data class BoPemeliharaanRequest(
    val email: String,
    val konfirmasi: String = "",
    val umurHari: Int = 30,
    val sejakTanggal: String? = null,
)
