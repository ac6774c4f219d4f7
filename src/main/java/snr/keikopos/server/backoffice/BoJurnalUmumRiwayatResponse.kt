/*
 * Holds a serializable paged query reply: status, message, echoed filter strings, offset, limit,
 * total and the rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys and a bare instance reports
 * success with no rows.
 */
@Serializable
data class BoJurnalUmumRiwayatResponse(
    val success: Boolean = true,
    val message: String = "",
    val dari: String = "",
    val sampai: String = "",
    val cari: String = "",
    val offset: Int = 0,
    val limit: Int = 0,
    val total: Int = 0,
    val rows: List<BoJurnalUmumRiwayatRow> = emptyList(),
)
