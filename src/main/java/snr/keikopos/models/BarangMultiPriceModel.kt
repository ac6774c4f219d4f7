/*
 * Per-unit prices and barcodes of an item, converted both ways between sync model and entity.
 * Every field except id and the sync bookkeeping is nullable, so partial rows pass through
 * unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangMultiPriceEntity

@Serializable
data class BarangMultiPriceModel(
    val id: String = "",
    val kode: String? = null,
    val satuan: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val hargaGab: Double? = null,
    val barcode: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun BarangMultiPriceModel.toEntity() =
    BarangMultiPriceEntity(id, kode, satuan, qty, harga, hargaGab, barcode, rowVersion, isDeleted)

fun BarangMultiPriceEntity.toModel() =
    BarangMultiPriceModel(id, kode, satuan, qty, harga, hargaGab, barcode, rowVersion, isDeleted)
