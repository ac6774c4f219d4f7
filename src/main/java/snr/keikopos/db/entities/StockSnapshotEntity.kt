/*
 * Room row for one stock snapshot, plus a mapper from the shared StockSnapshotModel.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.StockSnapshotModel

/** Potret stok satu barang di satu lokasi pada satu tanggal, dikirim perangkat. */
@Entity(tableName = "StockSnapshot")
data class StockSnapshotEntity(
    @PrimaryKey val id: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val lokasi: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val updatedAt: Long = 0,
    val isSyncedMasuk: Int = 1,
)

/**
 * Arguments are positional and must follow the constructor order; isSyncedMasuk is not passed, so
 * every converted snapshot gets 1.
 */
fun StockSnapshotModel.toEntity() = StockSnapshotEntity(id, tanggal, kodeBarang, lokasi, stok, hpp, updatedAt)
