/*
 * Reads live restaurant orders, in no set order, and saves them in bulk.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.OrderRestoranEntity

@Dao
interface OrderRestoranDao {
    @Query("SELECT * FROM OrderRestoran WHERE isDeleted = 0")
    suspend fun selectAll(): List<OrderRestoranEntity>

    @Upsert
    suspend fun upsertAll(list: List<OrderRestoranEntity>)
}
