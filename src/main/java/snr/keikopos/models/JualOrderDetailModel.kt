/*
 * Defines one jual order line and copies it both ways with its stored entity, all 22 fields by
 * position.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.JualOrderDetailEntity

/**
 * Only id, noOrder, idx and the sync fields are non-null; idx defaults to 0, so several lines
 * decoded without it all share that value.
 */
@Serializable
data class JualOrderDetailModel(
    val id: String = "",
    val noOrder: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val discount: Double? = null,
    val hpp: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/**
 * Runs of same-typed neighbours, such as qty, harga, discount and hpp (Double?) or satuan and
 * satuan2 (String?), let a transposition compile unnoticed.
 */
fun JualOrderDetailEntity.toModel() = JualOrderDetailModel(
    id, noOrder, idx, tanggal, kodeBarang, namaBarang, qty, harga, discount, hpp, satuan, satuan2, konversi,
    lokasi, varianId, unitId, noBatch, tglExpired, bkp, pointEnabled, rowVersion, isDeleted,
)

/**
 * Keep this order in step with toModel.
 */
fun JualOrderDetailModel.toEntity() = JualOrderDetailEntity(
    id, noOrder, idx, tanggal, kodeBarang, namaBarang, qty, harga, discount, hpp, satuan, satuan2, konversi,
    lokasi, varianId, unitId, noBatch, tglExpired, bkp, pointEnabled, rowVersion, isDeleted,
)
