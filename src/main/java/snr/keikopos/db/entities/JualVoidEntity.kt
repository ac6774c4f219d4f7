package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Catatan pembatalan di kasir: void nota [noTrx] atau keranjang yang ditinggalkan (`ABANDON`). */
@Entity(tableName = "JualVoid", indices = [Index("noTrx"), Index("tanggal")])
data class JualVoidEntity(
    @PrimaryKey val id: String = "",
    val voidType: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val total: Double = 0.0,
    val totalItem: Int = 0,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val userIdVoid: String? = null,
    val voidReason: String = "",
    val voidAt: String = "",
    val itemsSummary: String? = null,
    val isSynced: Int = 0,
    val updatedAt: Long = 0,
)
