/*
 * Operating cost entries as exchanged with devices. BiayaOperasionalModel mirrors the entity,
 * including the sync status fields, and BiayaOperasionalTransactionDto wraps one entry per push.
 * The amount fields default to 0.0 but stay nullable, so an explicit null in JSON survives
 * decoding.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BiayaOperasionalEntity

/** Operating cost as devices send and receive it. */
@Serializable
data class BiayaOperasionalModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeBiaya: String? = null,
    val namaBiaya: String? = null,
    val jumlah: Double? = 0.0,
    val tunai: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val lokasi: String? = null,
    val kodeAkun: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)

/** One operating cost pushed by a device. */
@Serializable
data class BiayaOperasionalTransactionDto(val entry: BiayaOperasionalModel = BiayaOperasionalModel())

/**
 * Both directions pass 18 values by position, including isSynced, serverId and syncError, so the
 * sync state travels with the entry.
 */
fun BiayaOperasionalEntity.toModel() = BiayaOperasionalModel(
    id, noTrx, tanggal, kodeBiaya, namaBiaya, jumlah, tunai, nonTunai, bank, keterangan, userId,
    lokasi, kodeAkun, rowVersion, isDeleted, isSynced, serverId, syncError,
)

fun BiayaOperasionalModel.toEntity() = BiayaOperasionalEntity(
    id, noTrx, tanggal, kodeBiaya, namaBiaya, jumlah, tunai, nonTunai, bank, keterangan, userId,
    lokasi, kodeAkun, rowVersion, isDeleted, isSynced, serverId, syncError,
)
