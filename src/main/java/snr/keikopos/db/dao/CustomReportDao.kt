/*
 * Room DAO that only bulk-upserts CustomReport rows and has no reads.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.CustomReportEntity

@Dao
interface CustomReportDao {
    @Upsert
    suspend fun upsertAll(reports: List<CustomReportEntity>)
}
