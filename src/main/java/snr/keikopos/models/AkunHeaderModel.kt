/*
 * Converts account headers between entity and sync model in both directions. groupId ties a header
 * to its group, and the positional calls rely on both classes keeping the same field order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.AkunHeaderEntity

/** Account header as devices send and receive it. */
@Serializable
data class AkunHeaderModel(
    val id: Int = 0,
    val nama: String = "",
    val groupId: Int = 0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun AkunHeaderEntity.toModel() = AkunHeaderModel(
    id, nama, groupId, rowVersion, isDeleted,
)

fun AkunHeaderModel.toEntity() = AkunHeaderEntity(
    id, nama, groupId, rowVersion, isDeleted,
)
