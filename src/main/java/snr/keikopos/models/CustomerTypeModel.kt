/*
 * Defines a customer type and maps it one way, from wire model to stored entity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.CustomerTypeEntity

@Serializable
data class CustomerTypeModel(
    val id: String = "",
    val nama: String = "",
    val isDefault: Int = 0,
    val sortOrder: Int = 0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Six positional arguments; isDefault and sortOrder are both Int, so swapping them would compile.
 */
fun CustomerTypeModel.toEntity() = CustomerTypeEntity(id, nama, isDefault, sortOrder, rowVersion, isDeleted)
