/*
 * Writes StockSnapshot rows in bulk by upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.StockSnapshotEntity

@Dao
interface StockSnapshotDao {
    @Upsert
    suspend fun upsert(list: List<StockSnapshotEntity>)
}
