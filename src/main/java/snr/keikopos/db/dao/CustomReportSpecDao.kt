/*
 * Room DAO that only bulk-upserts CustomReportSpec rows and has no reads.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.CustomReportSpecEntity

@Dao
interface CustomReportSpecDao {
    @Upsert
    suspend fun upsertAll(specs: List<CustomReportSpecEntity>)
}
