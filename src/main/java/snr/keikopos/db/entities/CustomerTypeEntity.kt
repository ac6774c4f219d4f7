package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Tipe harga pelanggan, urut [sortOrder]; [isDefault] 1 = tipe bawaan. */
@Entity(tableName = "CustomerType")
data class CustomerTypeEntity(
    @PrimaryKey val id: String = "",
    val nama: String = "",
    val isDefault: Int = 0,
    val sortOrder: Int = 0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
