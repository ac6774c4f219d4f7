/*
 * Item variants, each with up to three attribute and value pairs plus its own stock, cost and
 * price, converted both ways between sync model and entity by position.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangVarianEntity

@Serializable
data class BarangVarianModel(
    val id: String = "",
    val kodeBarang: String? = null,
    val barcode: String? = null,
    val atribut1: String? = null,
    val nilai1: String? = null,
    val atribut2: String? = null,
    val nilai2: String? = null,
    val atribut3: String? = null,
    val nilai3: String? = null,
    val stok: Double = 0.0,
    val hpp: Double? = null,
    val harga: Double? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun BarangVarianEntity.toVarianModel() = BarangVarianModel(
    id, kodeBarang, barcode, atribut1, nilai1, atribut2, nilai2, atribut3, nilai3, stok, hpp, harga, rowVersion,
    isDeleted,
)

@JvmName("toVarianModelDari")
fun toVarianModel(varian: BarangVarianEntity) = varian.toVarianModel()

fun BarangVarianModel.toEntity() = BarangVarianEntity(
    id, kodeBarang, barcode, atribut1, nilai1, atribut2, nilai2, atribut3, nilai3, stok, hpp, harga, rowVersion,
    isDeleted,
)
