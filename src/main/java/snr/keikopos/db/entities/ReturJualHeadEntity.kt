package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Kepala retur penjualan. Bila [metodeBayar] memotong nota, [noFakturPotong] nota jual yang
 * dipotong dan [nominalPotong] nilai yang benar-benar mengurangi sisanya (null = [nominal]).
 */
@Entity(tableName = "ReturJualHead", indices = [Index("noTrx"), Index("noFakturPotong"), Index("tanggal")])
data class ReturJualHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val customer: String? = null,
    val namaCustomer: String? = null,
    val nominal: Double? = null,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val tipePpn: String? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val noFakturPotong: String? = null,
    val nominalPotong: Double? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
