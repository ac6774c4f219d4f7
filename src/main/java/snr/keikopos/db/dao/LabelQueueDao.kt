/*
 * Saves label queue entries in bulk, inserting or replacing each by key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.LabelQueueEntity

@Dao
interface LabelQueueDao {
    @Upsert
    suspend fun upsertAll(labels: List<LabelQueueEntity>)
}
