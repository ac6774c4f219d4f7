/*
 * Upserts a whole list of ReservasiEntity rows in one call.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.ReservasiEntity

@Dao
interface ReservasiDao {
    @Upsert
    suspend fun upsertAll(list: List<ReservasiEntity>)
}
