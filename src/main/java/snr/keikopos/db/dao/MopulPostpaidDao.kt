/*
 * Saves postpaid records, inserting or replacing each by key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.MopulPostpaidEntity

@Dao
interface MopulPostpaidDao {
    @Upsert
    suspend fun upsert(entity: MopulPostpaidEntity)
}
