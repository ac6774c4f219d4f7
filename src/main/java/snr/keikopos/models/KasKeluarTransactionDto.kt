/*
 * Defines a cash-out record, a push wrapper around one entry, and copies between the record and
 * its stored entity, thirteen fields by position.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.KasKeluarEntity

/** Cash paid out as devices send and receive it. */
@Serializable
data class KasKeluarModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val kodeAkun: String? = null,
    val jumlah: Double = 0.0,
    val keterangan: String = "",
    val userId: String = "",
    val lokasi: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)

/** One cash payment pushed by a device. */
@Serializable
data class KasKeluarTransactionDto(val entry: KasKeluarModel = KasKeluarModel())

/**
 * serverId and syncError are copied too, so a stored entry's sync state reaches the wire model
 * unchanged.
 */
fun KasKeluarEntity.toModel() = KasKeluarModel(
    id, noTrx, tanggal, kodeAkun, jumlah, keterangan, userId, lokasi, rowVersion, isDeleted,
    isSynced, serverId, syncError,
)

/**
 * kodeAkun stays nullable, and jumlah is not checked for sign or zero.
 */
fun KasKeluarModel.toEntity() = KasKeluarEntity(
    id, noTrx, tanggal, kodeAkun, jumlah, keterangan, userId, lokasi, rowVersion, isDeleted,
    isSynced, serverId, syncError,
)
