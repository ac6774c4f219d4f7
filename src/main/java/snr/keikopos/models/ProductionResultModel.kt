/*
 * Moves a work-order output record between the entity and its synced model. The record holds
 * quantities plus cost and value figures, and all eighteen fields are copied by name in each
 * direction.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionResultEntity

/** Hasil produksi SPK seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionResultModel(
    val id: String = "",
    val noSpk: String = "",
    val kodeProduk: String = "",
    val qty: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val userId: String? = null,
    val keterangan: String? = null,
    val varianId: String? = null,
    val hargaKesepakatan: Double = 0.0,
    val hpp: Double = 0.0,
    val nilaiSerah: Double = 0.0,
    val hppKain: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)

/**
 * No cost is recomputed here. hpp, hppKain, feeRekanan and nilaiSerah pass through exactly as
 * stored, so any relation between them is set where they are written.
 */
fun ProductionResultEntity.toModel() = ProductionResultModel(
    id = id, noSpk = noSpk, kodeProduk = kodeProduk, qty = qty, qtyGagal = qtyGagal, kodeLokasi = kodeLokasi,
    tanggal = tanggal, userId = userId, keterangan = keterangan, varianId = varianId,
    hargaKesepakatan = hargaKesepakatan, hpp = hpp, nilaiSerah = nilaiSerah, hppKain = hppKain, feeRekanan = feeRekanan,
    rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)

/**
 * The monetary fields default to 0.0 rather than null. A decoded model that lacks them writes 0.0
 * into the entity.
 */
fun ProductionResultModel.toEntity() = ProductionResultEntity(
    id = id, noSpk = noSpk, kodeProduk = kodeProduk, qty = qty, qtyGagal = qtyGagal, kodeLokasi = kodeLokasi,
    tanggal = tanggal, userId = userId, keterangan = keterangan, varianId = varianId,
    hargaKesepakatan = hargaKesepakatan, hpp = hpp, nilaiSerah = nilaiSerah, hppKain = hppKain, feeRekanan = feeRekanan,
    rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)
