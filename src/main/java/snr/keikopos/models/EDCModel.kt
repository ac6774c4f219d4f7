/*
 * Copies an EDC record between its wire model and its stored entity, five fields in a fixed order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.EDCEntity

@Serializable
data class EDCModel(
    val id: String = "",
    val noAccount: String = "",
    val bank: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * id and noAccount are both non-null Strings, so swapping them would compile.
 */
fun EDCEntity.toModel() = EDCModel(id, noAccount, bank, rowVersion, isDeleted)

fun EDCModel.toEntity() = EDCEntity(id, noAccount, bank, rowVersion, isDeleted)
