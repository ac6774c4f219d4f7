/*
 * Holds pharmacy details for an item, keyed by kodeBarang, as serialized for sync. A positional
 * conversion turns them into the Room entity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangFarmasiEntity

@Serializable
data class BarangFarmasiModel(
    val id: String = "",
    val kodeBarang: String = "",
    val kategoriObat: String? = null,
    val bentukSediaan: String? = null,
    val indikasi: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun BarangFarmasiModel.toEntity() =
    BarangFarmasiEntity(id, kodeBarang, kategoriObat, bentukSediaan, indikasi, rowVersion, isDeleted)
