/*
 * Copies a function-to-account mapping between its stored entity and its wire model, all seven
 * fields unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Function-to-account mapping as devices send and receive it. */
@Serializable
data class ConnectedAccountModel(
    val id: String = "",
    val functionCode: String = "",
    val kodeAkun: String = "",
    val keterangan: String = "",
    val rowVersion: Long = 0L,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

/**
 * Arguments bind by position, so this list must follow the model constructor's order; swapping two
 * String fields would still compile.
 */
fun ConnectedAccountEntity.toModel() = ConnectedAccountModel(
    id, functionCode, kodeAkun, keterangan, rowVersion, isSynced, serverId,
)

fun ConnectedAccountModel.toEntity() = ConnectedAccountEntity(
    id, functionCode, kodeAkun, keterangan, rowVersion, isSynced, serverId,
)
