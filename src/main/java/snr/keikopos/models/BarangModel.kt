/*
 * Item master as exchanged during sync, converted both ways between model and entity. The flag
 * defaults (status, stocked and pointEnabled 1, bkp 0) fill in whenever a field is absent from
 * decoded JSON or omitted in a Kotlin call.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangEntity

@Serializable
data class BarangModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val disc: Double? = null,
    val status: Int? = 1,
    val stocked: Int? = 1,
    val bkp: Int? = 0,
    val pointEnabled: Int? = 1,
    val tipeProduk: String? = null,
    val supplier: String? = null,
    val beratSatuan: Double? = null,
    val ongkosAngkut: Double? = null,
    val created: String? = null,
    val updated: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

/**
 * Both conversions pass 22 values by position, and the order must match the constructors exactly.
 * Neighbouring fields such as harga, hpp, lastHpp and disc are all Double?, so a swap would still
 * compile.
 */
fun BarangEntity.toModel() = BarangModel(
    id, kode, nama, jenis, satuan, harga, hpp, lastHpp, disc, status, stocked, bkp, pointEnabled, tipeProduk,
    supplier, beratSatuan, ongkosAngkut, created, updated, userId, rowVersion, isDeleted,
)

fun BarangModel.toEntity() = BarangEntity(
    id, kode, nama, jenis, satuan, harga, hpp, lastHpp, disc, status, stocked, bkp, pointEnabled, tipeProduk,
    supplier, beratSatuan, ongkosAngkut, created, updated, userId, rowVersion, isDeleted,
)
