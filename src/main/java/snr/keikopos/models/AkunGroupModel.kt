/*
 * Converts account groups between entity and sync model in both directions. categoryId ties a
 * group to its category, and the positional calls rely on both classes keeping the same field
 * order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.AkunGroupEntity

/** Account group as devices send and receive it. */
@Serializable
data class AkunGroupModel(
    val id: Int = 0,
    val nama: String = "",
    val categoryId: Int = 0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun AkunGroupEntity.toModel() = AkunGroupModel(
    id, nama, categoryId, rowVersion, isDeleted,
)

fun AkunGroupModel.toEntity() = AkunGroupEntity(
    id, nama, categoryId, rowVersion, isDeleted,
)
