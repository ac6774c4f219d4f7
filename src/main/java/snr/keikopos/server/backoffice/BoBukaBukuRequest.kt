package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Request body cho buka buku theo email + bulan + tahun.
 * `konfirmasi` mặc định là chuỗi rỗng nếu không gửi.
 */
@Serializable
data class BoBukaBukuRequest(
    val email: String,
    val bulan: Int,
    val tahun: Int,
    val konfirmasi: String = ""
)
