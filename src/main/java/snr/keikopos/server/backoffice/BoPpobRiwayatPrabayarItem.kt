/*
 * Holds one history row as a serializable record in which only refId is required.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null; a payload without refId fails to decode.
 */
@Serializable
data class BoPpobRiwayatPrabayarItem(
    val refId: String,
    val tujuan: String? = null,
    val code: String? = null,
    val status: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val tglTrx: String? = null,
)
