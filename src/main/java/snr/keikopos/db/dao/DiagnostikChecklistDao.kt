/*
 * Room DAO that only bulk-upserts DiagnostikChecklist rows and has no reads.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.DiagnostikChecklistEntity

@Dao
interface DiagnostikChecklistDao {
    @Upsert
    suspend fun upsertAll(list: List<DiagnostikChecklistEntity>)
}
