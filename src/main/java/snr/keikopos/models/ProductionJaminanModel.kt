/*
 * Converts a production guarantee between its database entity and the serializable model that
 * devices sync. All twelve fields are copied by name in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.ProductionJaminanEntity

/** Jaminan rekanan seperti yang disinkronkan perangkat. */
@Serializable
data class ProductionJaminanModel(
    val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val jumlah: Double = 0.0,
    val kodeAkunTerima: String? = null,
    val metodeBayar: String? = null,
    val noRef: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
)

/**
 * The arguments are named, so parameter order does not matter. A field added to both classes must
 * also be listed here and in toEntity. Otherwise the side without it falls back to its default.
 */
fun ProductionJaminanEntity.toModel() = ProductionJaminanModel(
    id = id, noSpk = noSpk, tanggal = tanggal, jumlah = jumlah, kodeAkunTerima = kodeAkunTerima,
    metodeBayar = metodeBayar, noRef = noRef, keterangan = keterangan, userId = userId, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced,
)

fun ProductionJaminanModel.toEntity() = ProductionJaminanEntity(
    id = id, noSpk = noSpk, tanggal = tanggal, jumlah = jumlah, kodeAkunTerima = kodeAkunTerima,
    metodeBayar = metodeBayar, noRef = noRef, keterangan = keterangan, userId = userId, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced,
)
