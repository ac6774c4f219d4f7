/*
 * Upserts a whole list of RestoCartEntity rows in one call.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.RestoCartEntity

@Dao
interface RestoCartDao {
    @Upsert
    suspend fun upsertAll(list: List<RestoCartEntity>)
}
