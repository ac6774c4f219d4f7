/*
 * Holds one transaction header, with its list of detail lines, as a data class that
 * kotlinx.serialization can encode and decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing, and missing
 * details become an empty list.
 */
@Serializable
data class BoProsesJurnalHeadIn(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val jenisTrx: String = "",
    val nominal: Double = 0.0,
    val keterangan: String = "",
    val sourceTable: String = "",
    val userId: String = "",
    val details: List<BoProsesJurnalDetailIn> = emptyList()
)
