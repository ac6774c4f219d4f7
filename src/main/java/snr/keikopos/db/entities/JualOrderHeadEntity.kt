package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Kepala Sales Order. [status] `OPEN` sampai difakturkan ke nota [noTrx] (lalu `TERKIRIM`,
 * pada [tanggalKonfirmasi]).
 */
@Entity(tableName = "JualOrderHead", indices = [Index("noOrder"), Index("tanggal")])
data class JualOrderHeadEntity(
    @PrimaryKey val id: String = "",
    val noOrder: String = "",
    val tanggal: String? = null,
    val tglKirim: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val salesman: String? = null,
    val lokasi: String? = null,
    val total: Double = 0.0,
    val status: String = "OPEN",
    val noTrx: String? = null,
    val tanggalKonfirmasi: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 0,
    val updatedAt: Long = 0,
    val catatan: String? = null,
    val discAkhir: Double? = null,
)
