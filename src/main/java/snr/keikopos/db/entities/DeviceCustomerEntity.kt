package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Perangkat milik pelanggan yang diservis. */
@Entity(tableName = "DeviceCustomer")
data class DeviceCustomerEntity(
    @PrimaryKey val id: String = "",
    val customerKode: String = "",
    val tipeDevice: String? = null,
    val merek: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val noPolisi: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSyncedMasukHost: Int = 1,
)
