package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hasil pemeliharaan data backoffice. */
@Serializable
data class BoPemeliharaanResponse(
    val success: Boolean = true,
    val pesan: String = "",
    val rincian: List<String> = emptyList(),
)
