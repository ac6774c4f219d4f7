/*
 * Copies an access level and its permissions between wire model and stored entity, five fields by
 * position.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.HakAksesEntity

@Serializable
data class HakAksesModel(
    val id: String = "",
    val level: String = "",
    val permissions: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun HakAksesEntity.toModel() = HakAksesModel(id, level, permissions, rowVersion, isDeleted)

/**
 * A null permissions value passes through both mappings as null.
 */
fun HakAksesModel.toEntity() = HakAksesEntity(id, level, permissions, rowVersion, isDeleted)
