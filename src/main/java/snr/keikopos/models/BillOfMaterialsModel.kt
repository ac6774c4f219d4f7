/*
 * Bill-of-materials lines for sync. Each links produkJadi to kodeBahan with a qty, unit, process
 * order and name, and optionally a location and variant. The defaults tipeBom "PRODUKSI" and
 * isSynced 1 fill fields missing from JSON.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BillOfMaterialsEntity

/** Baris BOM seperti yang disinkronkan perangkat. */
@Serializable
data class BillOfMaterialsModel(
    val id: String = "",
    val produkJadi: String = "",
    val kodeBahan: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val urutanProses: Int = 0,
    val namaProses: String? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val tipeBom: String? = "PRODUKSI",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)

/**
 * Named arguments mean a change of field order in either class cannot misassign values. A renamed
 * field fails to compile instead.
 */
fun BillOfMaterialsEntity.toModel() = BillOfMaterialsModel(
    id = id, produkJadi = produkJadi, kodeBahan = kodeBahan, qty = qty, satuan = satuan, urutanProses = urutanProses,
    namaProses = namaProses, lokasi = lokasi, varianId = varianId, tipeBom = tipeBom, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced,
)

fun BillOfMaterialsModel.toEntity() = BillOfMaterialsEntity(
    id = id, produkJadi = produkJadi, kodeBahan = kodeBahan, qty = qty, satuan = satuan, urutanProses = urutanProses,
    namaProses = namaProses, lokasi = lokasi, varianId = varianId, tipeBom = tipeBom, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced,
)
