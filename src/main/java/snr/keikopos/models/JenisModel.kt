/*
 * Copies a jenis record between its wire model and its stored entity; created and updated are
 * strings passed through without parsing.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.JenisEntity

@Serializable
data class JenisModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun JenisEntity.toModel() = JenisModel(id, kode, nama, created, updated, rowVersion, isDeleted)

/**
 * Same seven arguments in the same order as toModel.
 */
fun JenisModel.toEntity() = JenisEntity(id, kode, nama, created, updated, rowVersion, isDeleted)
