/*
 * Serializable response holding a success flag, a message, three integer counters and a list of
 * strings.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only success and message are required; the counters default to zero and the list to empty.
 */
@Serializable
data class BoProsesJurnalProsesResponse(
    val success: Boolean,
    val message: String,
    val diproses: Int = 0,
    val dilewati: Int = 0,
    val gagal: List<String> = emptyList(),
    val tanggalDibersihkan: Int = 0,
)
