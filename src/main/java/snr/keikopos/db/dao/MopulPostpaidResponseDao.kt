/*
 * Saves postpaid response records, inserting or replacing each by key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.MopulPostpaidResponseEntity

@Dao
interface MopulPostpaidResponseDao {
    @Upsert
    suspend fun upsert(entity: MopulPostpaidResponseEntity)
}
