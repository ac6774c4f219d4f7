package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Kepala nota penjualan. [sisa] adalah piutang nota yang belum dibayar, [sisaFaktur] sisa
 * otoritatif setelah pelunasan dan potongan retur; [lunas] 1 bila sisa habis. Nota pending
 * bernomor `P-…`.
 */
@Entity(tableName = "JualHead", indices = [Index("noTrx"), Index("customer"), Index("tanggal")])
data class JualHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val jTempo: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val total: Double = 0.0,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val charge: Double? = null,
    val totalBayar: Double? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val pointPay: Double? = null,
    val pointGet: Double? = null,
    val change: Double? = null,
    val sisa: Double? = null,
    val sisaFaktur: Double? = null,
    val lunas: Int? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
    val ppnRate: Double? = null,
    val dpp: Double? = null,
    val ppnAmount: Double? = null,
    val noOrder: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
