package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Baris nota penjualan. [qty], [harga] dan [hpp] dalam satuan dasar; [konversi] isi satuan2.
 * [subTotal] sudah dikurangi [subDiscount]; [subHpp] = hpp × qty.
 */
@Entity(tableName = "JualDetail", indices = [Index("noTrx"), Index("kodeBarang"), Index("tanggal")])
data class JualDetailEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val jenis: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val harga: Double? = null,
    val discount: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subHpp: Double? = null,
    val subTotal: Double? = null,
    val subDiscount: Double? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val unitId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
