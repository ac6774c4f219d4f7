/*
 * Room queries over DeviceCustomer: a list of rows not flagged isDeleted, a lookup by id that also
 * returns deleted rows, and a bulk upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.DeviceCustomerEntity

@Dao
interface DeviceCustomerDao {
    @Query("SELECT * FROM DeviceCustomer WHERE isDeleted = 0")
    suspend fun selectAll(): List<DeviceCustomerEntity>

    @Query("SELECT * FROM DeviceCustomer WHERE id = :id")
    suspend fun selectById(id: String): DeviceCustomerEntity?

    @Upsert
    suspend fun upsertAll(list: List<DeviceCustomerEntity>)
}
