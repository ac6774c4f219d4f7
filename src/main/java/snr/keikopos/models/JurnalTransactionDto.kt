/*
 * Defines journal head and line models, a push wrapper with one head and its lines, and positional
 * copies of each between wire model and stored entity. Heads default isPosted to 1 and isAuto to
 * 0, so a head decoded without those keys arrives with those values. The line mappings copy debet
 * and kredit as sent and never check that a journal's lines balance.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

/** Journal head as devices send and receive it. */
@Serializable
data class JurnalHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val jenisTrx: String = "",
    val nominal: Double = 0.0,
    val keterangan: String = "",
    val sourceTable: String = "",
    val sourceId: String = "",
    val isPosted: Int = 1,
    val isAuto: Int = 0,
    val isDeleted: Int = 0,
    val userId: String = "",
    val rowVersion: Long = 0L,
    val isSynced: Int = 0,
)

/** Journal line as devices send and receive it. */
@Serializable
data class JurnalDetailModel(
    val id: String = "",
    val headId: String = "",
    val idx: Int = 0,
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = "",
    val isDeleted: Int = 0,
    val rowVersion: Long = 0L,
    val isSynced: Int = 0,
)

/** One journal pushed by a device: head and lines. */
@Serializable
data class JurnalTransactionDto(
    val head: JurnalHeadModel = JurnalHeadModel(),
    val details: List<JurnalDetailModel> = emptyList(),
)

/**
 * Fourteen arguments by position; nominal is the only Double, but the many String fields around it
 * would swap without a compile error.
 */
fun JurnalHeadEntity.toModel() = JurnalHeadModel(
    id, noTrx, tanggal, jenisTrx, nominal, keterangan, sourceTable, sourceId, isPosted, isAuto,
    isDeleted, userId, rowVersion, isSynced,
)

fun JurnalHeadModel.toEntity() = JurnalHeadEntity(
    id, noTrx, tanggal, jenisTrx, nominal, keterangan, sourceTable, sourceId, isPosted, isAuto,
    isDeleted, userId, rowVersion, isSynced,
)

/**
 * debet and kredit are adjacent Doubles; swapping them here would compile and flip every line's
 * side.
 */
fun JurnalDetailEntity.toModel() = JurnalDetailModel(
    id, headId, idx, kodeAkun, namaAkun, debet, kredit, keterangan, isDeleted, rowVersion,
    isSynced,
)

fun JurnalDetailModel.toEntity() = JurnalDetailEntity(
    id, headId, idx, kodeAkun, namaAkun, debet, kredit, keterangan, isDeleted, rowVersion,
    isSynced,
)
