/*
 * Serializable setting row, a kode with its value nilai, plus version and delete flag. toEntity
 * passes fields by position, so their order must match SettingTokoEntity's constructor.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.SettingTokoEntity

@Serializable
data class SettingTokoModel(
    val id: String = "",
    val kode: String = "",
    val nilai: String = "",
    val keterangan: String? = null,
    val updatedAtModulSumber: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun SettingTokoModel.toEntity() = SettingTokoEntity(
    id, kode, nilai, keterangan, updatedAtModulSumber, rowVersion, isDeleted,
)
