package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Unit fisik berbarcode (serial) dari satu barang; status TERSEDIA, WIP, TERJUAL, HABIS, BATAL. */
@Entity(tableName = "BarangUnit", indices = [Index("kodeBarang"), Index("barcode"), Index("noTrxBeli")])
data class BarangUnitEntity(
    @PrimaryKey val id: String = "",
    val kodeBarang: String = "",
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double = 0.0,
    val lokasi: String? = "TK",
    val status: String = "TERSEDIA",
    val kodeProduksi: String? = null,
    val noDo: String? = null,
    val supplierKode: String? = null,
    val namaSupplier: String? = null,
    val noTrxBeli: String? = null,
    val warna: String? = null,
    val kondisi: String? = null,
    val garansi: String? = null,
    val tanggalBeli: String? = null,
    val created: String? = null,
    val updated: String? = null,
    /** Rekanan yang sedang memegang unit berstatus WIP. */
    val rekananWip: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
