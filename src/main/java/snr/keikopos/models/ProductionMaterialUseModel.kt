/*
 * Moves a work-order material-usage record between the database entity and its synced model. Both
 * mappings pass all twenty fields by name, so values survive a round trip unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionMaterialUseEntity

/** Pemakaian bahan SPK seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionMaterialUseModel(
    val id: String = "",
    val noSpk: String = "",
    val kodeBahan: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val userId: String? = null,
    val idx: Int = 0,
    val varianId: String? = null,
    val kodeProduk: String? = null,
    val qtyDikirim: Double = 0.0,
    val hargaSerah: Double = 0.0,
    val qtySisa: Double = 0.0,
    val kodeProduksi: String? = null,
    val noBatch: String? = null,
    val unitId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)

/**
 * qty, qtyDikirim and qtySisa are copied as stored. Nothing here derives qtySisa from the other
 * two.
 */
fun ProductionMaterialUseEntity.toModel() = ProductionMaterialUseModel(
    id = id, noSpk = noSpk, kodeBahan = kodeBahan, qty = qty, satuan = satuan, kodeLokasi = kodeLokasi,
    tanggal = tanggal, userId = userId, idx = idx, varianId = varianId, kodeProduk = kodeProduk,
    qtyDikirim = qtyDikirim, hargaSerah = hargaSerah, qtySisa = qtySisa, kodeProduksi = kodeProduksi, noBatch = noBatch,
    unitId = unitId, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)

/**
 * isSynced passes through as given. A model decoded without that key arrives with its default of
 * 1, and the entity receives 1.
 */
fun ProductionMaterialUseModel.toEntity() = ProductionMaterialUseEntity(
    id = id, noSpk = noSpk, kodeBahan = kodeBahan, qty = qty, satuan = satuan, kodeLokasi = kodeLokasi,
    tanggal = tanggal, userId = userId, idx = idx, varianId = varianId, kodeProduk = kodeProduk,
    qtyDikirim = qtyDikirim, hargaSerah = hargaSerah, qtySisa = qtySisa, kodeProduksi = kodeProduksi, noBatch = noBatch,
    unitId = unitId, rowVersion = rowVersion, isDeleted = isDeleted, isSynced = isSynced,
)
