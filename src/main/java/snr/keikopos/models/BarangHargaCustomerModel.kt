/*
 * Carries a per-customer-type item price through sync and converts it to the entity.
 * HargaPelangganBaris is a separate row that pairs a price with the type's name instead of its id.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangHargaCustomerEntity

@Serializable
data class BarangHargaCustomerModel(
    val id: String = "",
    val kodeBarang: String = "",
    val customerTypeId: String = "",
    val harga: Double = 0.0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun BarangHargaCustomerModel.toEntity() =
    BarangHargaCustomerEntity(id, kodeBarang, customerTypeId, harga, rowVersion, isDeleted)

/** Harga satu barang untuk satu tipe pelanggan, dengan nama tipenya (katalog perangkat). */
@Serializable
data class HargaPelangganBaris(
    val kodeBarang: String = "",
    val namaTipe: String = "",
    val harga: Double = 0.0,
)
