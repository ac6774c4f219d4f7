package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Baris transfer stok: qty (satuan terkecil) pindah dari [lokasiAsal] ke [lokasiTujuan]. */
@Entity(tableName = "TransferStockDetail", indices = [Index("idTransfer")])
data class TransferStockDetailEntity(
    @PrimaryKey val id: String = "",
    val idTransfer: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val satuanInput: String? = null,
    val konversi: Double? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
    val rowSyncedAt: Long = 0,
    val isSynced: Int = 1,
    val synchedMasukHost: Int = 1,
    val updatedAt: Long = 0,
)
