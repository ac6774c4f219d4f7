/*
 * Carries one header record, with its source reference, Int flags and rowVersion, as a
 * kotlinx-serializable data class.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoJurnalUmumHeadDto(
    val id: String,
    val noTrx: String,
    val tanggal: String,
    val jenisTrx: String,
    val nominal: Double,
    val keterangan: String,
    val sourceTable: String,
    val sourceId: String,
    val isPosted: Int,
    val isAuto: Int,
    val isDeleted: Int,
    val userId: String,
    val rowVersion: Long
) {
    /**
     * The empty companion lets other code add extension functions callable as
     * BoJurnalUmumHeadDto.name().
     */
    companion object
}
