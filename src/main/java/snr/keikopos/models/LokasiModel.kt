/*
 * Copies a location code and name between wire model and stored entity, five fields by position.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.LokasiEntity

@Serializable
data class LokasiModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun LokasiEntity.toModel() = LokasiModel(id, kode, nama, rowVersion, isDeleted)

/**
 * kode is non-null while nama stays nullable.
 */
fun LokasiModel.toEntity() = LokasiEntity(id, kode, nama, rowVersion, isDeleted)
