package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Baris nota pembelian. [qty] dan [hpp] dalam satuan dasar; [konversi] isi satuan2.
 * [biayaPerolehan] bagian ongkir nota yang sudah dimasukkan ke [hpp].
 */
@Entity(tableName = "BeliDetail", indices = [Index("noTrx"), Index("kodeBarang"), Index("tanggal")])
data class BeliDetailEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val hpp: Double? = null,
    val discount: Double? = null,
    val subDiscount: Double? = null,
    val subTotal: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
    val bkp: Int? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val biayaPerolehan: Double? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
