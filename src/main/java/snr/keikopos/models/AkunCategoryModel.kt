/*
 * Converts account categories between the Room entity and the serializable sync model in both
 * directions, passing fields by position in declaration order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.AkunCategoryEntity

/** Account category as devices send and receive it. */
@Serializable
data class AkunCategoryModel(
    val id: Int = 0,
    val nama: String = "",
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun AkunCategoryEntity.toModel() = AkunCategoryModel(
    id, nama, rowVersion, isDeleted,
)

fun AkunCategoryModel.toEntity() = AkunCategoryEntity(
    id, nama, rowVersion, isDeleted,
)
