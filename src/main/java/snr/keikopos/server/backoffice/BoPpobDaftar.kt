package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * `items` daftar baris + `total` jumlah total baris.
 */
@Serializable
data class BoPpobDaftar(val items: List<BoPpobBaris>, val total: Long)
