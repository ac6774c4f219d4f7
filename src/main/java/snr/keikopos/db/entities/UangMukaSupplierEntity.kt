/*
 * Room row for a supplier down payment, indexed by supplier and noTrx, plus a mapper from
 * UangMukaSupplierModel.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import snr.keikopos.models.UangMukaSupplierModel

/**
 * Uang muka (DP) ke supplier. [sudahDigunakan] bagian yang sudah memotong nota beli, [sisa] yang
 * masih bisa dipakai; [noTrx] nota beli terakhir yang memakainya.
 */
@Entity(tableName = "UangMukaSupplier", indices = [Index("supplier"), Index("noTrx")])
data class UangMukaSupplierEntity(
    @PrimaryKey val id: String = "",
    val supplier: String = "",
    val namaSupplier: String? = null,
    val tanggal: String = "",
    val jumlah: Double = 0.0,
    val metodeBayar: String = "",
    val noRef: String? = null,
    val keterangan: String? = null,
    val sudahDigunakan: Double = 0.0,
    val sisa: Double = 0.0,
    val noTrx: String? = null,
    val lunas: Boolean = false,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * Arguments are positional in constructor order. tanggal.orEmpty() turns a null date into an empty
 * string because the entity column is non-null. isSynced is not passed, so converted rows start at
 * 0.
 */
fun UangMukaSupplierModel.toEntity() = UangMukaSupplierEntity(
    id, supplier, namaSupplier, tanggal.orEmpty(), jumlah, metodeBayar, noRef, keterangan, sudahDigunakan, sisa, noTrx, lunas,
    userId, rowVersion, isDeleted,
)
