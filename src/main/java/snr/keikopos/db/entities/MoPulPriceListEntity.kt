package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Katalog produk PPOB prabayar dari penyedia, dengan harga jual toko. */
@Entity(tableName = "MoPulPriceList")
data class MoPulPriceListEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val operator: String? = null,
    val nama: String? = null,
    val nominal: String? = null,
    val deskripsi: String? = null,
    /** Harga jual toko (harga penyedia ditambah margin). */
    val harga: Double = 0.0,
    val tipe: String? = null,
    val masaAktif: String? = null,
    /** Harga dari penyedia. */
    val pulsaPrice: Double = 0.0,
    val status: Long = 0,
) {
    /** Modal per transaksi: harga penyedia. */
    val hpp: Double get() = pulsaPrice
}
