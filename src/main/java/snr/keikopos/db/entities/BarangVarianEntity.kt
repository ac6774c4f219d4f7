package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Varian barang (atribut/nilai, mis. Warna/Merah) dengan barcode dan stoknya sendiri. */
@Entity(tableName = "BarangVarian", indices = [Index("kodeBarang"), Index("barcode")])
data class BarangVarianEntity(
    @PrimaryKey val id: String = "",
    val kodeBarang: String? = null,
    val barcode: String? = null,
    val atribut1: String? = null,
    val nilai1: String? = null,
    val atribut2: String? = null,
    val nilai2: String? = null,
    val atribut3: String? = null,
    val nilai3: String? = null,
    val stok: Double = 0.0,
    val hpp: Double? = null,
    val harga: Double? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
