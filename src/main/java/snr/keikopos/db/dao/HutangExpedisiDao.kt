/*
 * Room queries over HutangExpedisi: every row in tanggal order, deleted ones included, and a bulk
 * upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.HutangExpedisiEntity

@Dao
interface HutangExpedisiDao {
    @Query("SELECT * FROM HutangExpedisi ORDER BY tanggal")
    suspend fun selectAllList(): List<HutangExpedisiEntity>

    @Upsert
    suspend fun upsert(items: List<HutangExpedisiEntity>)
}
