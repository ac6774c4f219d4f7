package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Baris Sales Order [noOrder]; [qty] dalam satuan dasar, [konversi] isi satuan2. */
@Entity(tableName = "JualOrderDetail", indices = [Index("noOrder"), Index("tanggal")])
data class JualOrderDetailEntity(
    @PrimaryKey val id: String = "",
    val noOrder: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val harga: Double? = null,
    val discount: Double? = null,
    val hpp: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 0,
    val updated_at: Long = 0,
    val multiply: Double? = null,
    val netse: Double? = null,
)
