/*
 * Serializable per-location stock row for devices, built from StockEntity by toModel.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.StockEntity

/** Stok satu barang di satu lokasi seperti dipakai perangkat; nilai = stok × hpp. */
@Serializable
data class StockModel(
    val id: String = "",
    val kode: String = "",
    val lokasi_id: String? = null,
    val nama: String? = null,
    val jenis_id: String? = null,
    val satuan_id: String? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val stok: Double? = null,
    val nilai: Double? = null,
    val tipeProduk: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

/**
 * A plain function rather than an extension. It maps the entity's lokasi, jenis, satuan and
 * stokVal into lokasi_id, jenis_id, satuan_id and nilai by position, so those pairs must stay
 * aligned.
 */
fun toModel(stock: StockEntity) = with(stock) {
    StockModel(id, kode, lokasi, nama, jenis, satuan, hpp, lastHpp, stok, stokVal, tipeProduk, rowVersion, isDeleted)
}
