/*
 * Copies a mekanik record between its wire model and its stored entity; status defaults to AKTIF
 * and tarifPerJam to 0.0.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.MekanikEntity

@Serializable
data class MekanikModel(
    val id: String = "",
    val userId: String? = null,
    val nama: String = "",
    val spesialisasi: String? = null,
    val tarifPerJam: Double = 0.0,
    val status: String = "AKTIF",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun MekanikEntity.toModel() = MekanikModel(
    id, userId, nama, spesialisasi, tarifPerJam, status, rowVersion, isDeleted,
)

/**
 * Arguments here bind by name, so reordering the entity constructor cannot misplace fields, unlike
 * the positional toModel.
 */
fun MekanikModel.toEntity() = MekanikEntity(
    id = id, userId = userId, nama = nama, spesialisasi = spesialisasi, tarifPerJam = tarifPerJam, status = status,
    rowVersion = rowVersion, isDeleted = isDeleted,
)
