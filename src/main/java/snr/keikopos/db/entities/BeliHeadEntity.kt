package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Kepala nota pembelian. [sisa] adalah hutang nota yang belum dibayar, [sisaFaktur] sisa
 * otoritatif setelah pembayaran dan potongan retur; [lunas] 1 bila sisa habis.
 */
@Entity(tableName = "BeliHead", indices = [Index("noTrx"), Index("supplier"), Index("tanggal")])
data class BeliHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val jTempo: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val noDo: String? = null,
    val total: Double? = null,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val totalBayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val sisa: Double? = null,
    val sisaFaktur: Double? = null,
    val lunas: Int? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
    val ppnRate: Double? = null,
    val dpp: Double? = null,
    val ppnAmount: Double? = null,
    val biayaPerolehan: Double? = null,
    val biayaPerolehanHutang: Double? = null,
    val tipeBiayaPerolehan: String? = null,
    val expedisiId: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
