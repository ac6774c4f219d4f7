package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Supplier. [saldo] = [saldoAwal] + [kurangBayar] - [bayar] (hutang berjalan, disamakan ke ledger). */
@Entity(tableName = "Supplier")
data class SupplierEntity(
    @PrimaryKey val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val cp: String? = null,
    val notes: String? = null,
    val saldoAwal: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val saldo: Double? = null,
    val created: String? = null,
    val upDate: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
)
