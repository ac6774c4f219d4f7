/*
 * Stock per batch, identified by kodeBarang, noBatch and lokasi with an optional expiry date,
 * converted both ways between sync model and entity. lokasi defaults to "TK" when absent.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BatchStockEntity

@Serializable
data class BatchStockModel(
    val id: String = "",
    val kodeBarang: String = "",
    val noBatch: String = "",
    val lokasi: String = "TK",
    val tglExpired: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun toModel(batch: BatchStockEntity) = with(batch) {
    BatchStockModel(id, kodeBarang, noBatch, lokasi, tglExpired, stok, hpp, rowVersion, isDeleted)
}

fun BatchStockModel.toEntity() =
    BatchStockEntity(id, kodeBarang, noBatch, lokasi, tglExpired, stok, hpp, rowVersion, isDeleted)
