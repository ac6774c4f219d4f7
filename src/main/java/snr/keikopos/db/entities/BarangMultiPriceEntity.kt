package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Harga bertingkat per satuan: [qty] satuan dasar dijual [harga], bisa dengan barcode sendiri. */
@Entity(tableName = "BarangMultiPrice", indices = [Index("kode"), Index("barcode")])
data class BarangMultiPriceEntity(
    @PrimaryKey val id: String = "",
    val kode: String? = null,
    val satuan: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val hargaGab: Double? = null,
    val barcode: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
