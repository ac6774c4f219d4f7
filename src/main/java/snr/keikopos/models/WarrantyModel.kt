/*
 * Serializable warranty tied to an item and a service transaction, with length, start and end
 * dates, status and note, converted to and from WarrantyEntity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.WarrantyEntity

/**
 * status defaults to "AKTIF" when absent from the input.
 */
@Serializable
data class WarrantyModel(
    val id: String = "",
    val kodeBarang: String? = null,
    val serviceNoTrx: String? = null,
    val lamaGaransi: Int = 0,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val status: String = "AKTIF",
    val catatan: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

fun WarrantyEntity.toModel() = WarrantyModel(
    id, kodeBarang, serviceNoTrx, lamaGaransi, tglMulai, tglSelesai, status, catatan, rowVersion, isDeleted,
)

/**
 * Named arguments, so only the reverse mapping depends on the entity's parameter order.
 */
fun WarrantyModel.toEntity() = WarrantyEntity(
    id = id, kodeBarang = kodeBarang, serviceNoTrx = serviceNoTrx, lamaGaransi = lamaGaransi, tglMulai = tglMulai,
    tglSelesai = tglSelesai, status = status, catatan = catatan, rowVersion = rowVersion, isDeleted = isDeleted,
)
