/*
 * Room database view joining Barang to its live Stock rows, mapped onto a serializable model. The
 * query's column aliases must equal the property names, because Room fills the model by column
 * name.
 */
package snr.keikopos.models

import androidx.room.DatabaseView
import kotlinx.serialization.Serializable

/**
 * Baris view `v_Barang`: master barang dengan stok satu lokasinya (satu baris per lokasi stok;
 * barang tanpa baris stok muncul sekali dengan lokasi dan stok null). hpp dan lastHpp dari baris
 * stok, bila tidak ada dari master.
 */
@Serializable
@DatabaseView(
    viewName = "v_Barang",
    value = "SELECT b.id, b.kode, b.nama, b.jenis, b.satuan, b.harga, COALESCE(s.hpp, b.hpp) AS hpp, " +
        "COALESCE(s.lastHpp, b.lastHpp) AS lastHpp, b.disc, b.status, b.stocked, b.bkp, b.pointEnabled, " +
        "b.tipeProduk, b.supplier, b.beratSatuan, b.ongkosAngkut, b.created, b.updated, b.userId, b.rowVersion, " +
        "b.isDeleted, s.lokasi AS lokasi, s.stok AS stok " +
        "FROM Barang b LEFT JOIN Stock s ON s.kode = b.kode AND s.isDeleted = 0",
)
/**
 * id is not unique here: an item stocked at three locations gives three rows with the same id.
 * COALESCE replaces only null, so a stock hpp of 0 hides the master hpp. The isDeleted filter sits
 * in the join condition, so an item whose stock rows are all deleted still appears once, with null
 * lokasi and stok. Deleted master items are not filtered out; their b.isDeleted is passed through.
 */
data class v_BarangModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val disc: Double? = null,
    val status: Int? = null,
    val stocked: Int? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val tipeProduk: String? = null,
    val supplier: String? = null,
    val beratSatuan: Double? = null,
    val ongkosAngkut: Double? = null,
    val created: String? = null,
    val updated: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val lokasi: String? = null,
    val stok: Double? = null,
)

