package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Pelanggan. [saldo] = [saldoAwal] + [kurangBayar] - [bayar] (piutang berjalan, disamakan ke ledger
 * nota dan pembayaran); [point] = [pointAwal] + poin ledger nota bila [pointAwal] terisi.
 */
@Entity(tableName = "Customer")
data class CustomerEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val region: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val nonPoint: Int? = null,
    val tipeHarga: String? = null,
    val saldoAwal: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val saldo: Double? = null,
    val limitPiutang: Double? = null,
    val point: Double? = null,
    val pointAwal: Double? = null,
    val pointKonversi: Double? = null,
    val pointExpired: String? = null,
    val pointJoined: String? = null,
    val registered: String? = null,
    val upDate: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
)
