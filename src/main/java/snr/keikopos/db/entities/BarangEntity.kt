package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/** Master barang; stok per lokasi ada di [StockEntity] (kode sama). */
@Serializable
@Entity(tableName = "Barang", indices = [Index("kode"), Index("rowVersion")])
data class BarangEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val disc: Double? = null,
    /** 1 = aktif, 0 = non aktif. */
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
    val isSynced: Int = 0,
)
