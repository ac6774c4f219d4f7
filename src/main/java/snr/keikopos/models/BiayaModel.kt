/*
 * Converts cost types (kode and an optional nama) between the Room entity and the sync model,
 * field for field in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BiayaEntity

@Serializable
data class BiayaModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun BiayaEntity.toModel() = BiayaModel(id, kode, nama, rowVersion, isDeleted)

fun BiayaModel.toEntity() = BiayaEntity(id, kode, nama, rowVersion, isDeleted)
