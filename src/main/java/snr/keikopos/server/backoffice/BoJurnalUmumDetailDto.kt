/*
 * Immutable, kotlinx-serializable record of one detail row, carrying account fields, two Double
 * amounts and a note.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Serialization emits isDeleted as a number, since it is declared Int rather than Boolean.
 */
@Serializable
data class BoJurnalUmumDetailDto(
    val id: String,
    val idx: Int,
    val kodeAkun: String,
    val namaAkun: String,
    val debet: Double,
    val kredit: Double,
    val keterangan: String,
    val isDeleted: Int,
)
