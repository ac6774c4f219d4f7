package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Pembayaran hutang ke [supplier]; [beliId] noTrx nota beli yang dilunasi (kosong = tanpa nota). */
@Entity(tableName = "Hutang", indices = [Index("beliId"), Index("supplier"), Index("tanggal")])
data class HutangEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val beliId: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
