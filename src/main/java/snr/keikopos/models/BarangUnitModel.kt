/*
 * Individually tracked units of an item, each with its own stock, cost, price, location and
 * supplier data, converted both ways between sync model and entity. The defaults lokasi "TK" and
 * status "TERSEDIA" fill absent JSON fields. Conversion is positional across 23 values, many of
 * them String?, so both classes must keep one field order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangUnitEntity

@Serializable
data class BarangUnitModel(
    val id: String = "",
    val kodeBarang: String = "",
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double = 0.0,
    val lokasi: String? = "TK",
    val status: String = "TERSEDIA",
    val kodeProduksi: String? = null,
    val noDo: String? = null,
    val supplierKode: String? = null,
    val namaSupplier: String? = null,
    val noTrxBeli: String? = null,
    val warna: String? = null,
    val kondisi: String? = null,
    val garansi: String? = null,
    val tanggalBeli: String? = null,
    val created: String? = null,
    val updated: String? = null,
    val rekananWip: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun BarangUnitEntity.toUnitModel() = BarangUnitModel(
    id, kodeBarang, barcode, nama, stok, hpp, harga, lokasi, status, kodeProduksi, noDo, supplierKode,
    namaSupplier, noTrxBeli, warna, kondisi, garansi, tanggalBeli, created, updated, rekananWip, rowVersion, isDeleted,
)

@JvmName("toUnitModelDari")
fun toUnitModel(unit: BarangUnitEntity) = unit.toUnitModel()

fun BarangUnitModel.toEntity() = BarangUnitEntity(
    id, kodeBarang, barcode, nama, stok, hpp, harga, lokasi, status, kodeProduksi, noDo, supplierKode,
    namaSupplier, noTrxBeli, warna, kondisi, garansi, tanggalBeli, created, updated, rekananWip, rowVersion, isDeleted,
)
