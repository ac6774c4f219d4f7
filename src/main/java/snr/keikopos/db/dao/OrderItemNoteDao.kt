/*
 * Saves order item notes in bulk, inserting or replacing each by key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.OrderItemNoteEntity

@Dao
interface OrderItemNoteDao {
    @Upsert
    suspend fun upsertAll(list: List<OrderItemNoteEntity>)
}
