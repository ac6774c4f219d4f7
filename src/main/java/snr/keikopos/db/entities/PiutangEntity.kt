package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Penerimaan piutang dari [customer]; [jualId] noTrx nota jual yang dilunasi (kosong = tanpa nota). */
@Entity(tableName = "Piutang", indices = [Index("jualId"), Index("customer"), Index("tanggal")])
data class PiutangEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val customer: String? = null,
    val namaCustomer: String? = null,
    val jualId: String? = null,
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
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val synced: Int = 0,
)
