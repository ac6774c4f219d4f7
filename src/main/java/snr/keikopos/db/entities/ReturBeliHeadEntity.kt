package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Kepala retur pembelian. Bila [metodeBayar] memotong nota, [noFakturPotong] nota beli yang
 * dipotong dan [nominalPotong] nilai yang benar-benar mengurangi sisanya (null = [total]).
 */
@Entity(tableName = "ReturBeliHead", indices = [Index("noTrx"), Index("noFakturPotong"), Index("tanggal")])
data class ReturBeliHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val total: Double? = null,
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
    val sisa: Double? = null,
)
