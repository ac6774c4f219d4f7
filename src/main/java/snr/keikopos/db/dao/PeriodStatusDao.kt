/*
 * Reads and upserts the month-by-month period status rows, which the queries select by bulan and
 * tahun; a closed period is a row with isClosed 1.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.PeriodStatusEntity

@Dao
interface PeriodStatusDao {
    /**
     * Rows are sorted by year first, then by month.
     */
    @Query("SELECT * FROM periodStatus ORDER BY tahun, bulan")
    suspend fun selectAll(): List<PeriodStatusEntity>

    @Query("SELECT * FROM periodStatus WHERE bulan = :bulan AND tahun = :tahun")
    suspend fun selectByPeriode(bulan: Int, tahun: Int): PeriodStatusEntity?

    /** The latest closed month, or null when none is closed. */
    @Query("SELECT * FROM periodStatus WHERE isClosed = 1 ORDER BY tahun DESC, bulan DESC LIMIT 1")
    suspend fun selectLastClosed(): PeriodStatusEntity?

    @Upsert
    suspend fun upsert(status: PeriodStatusEntity)
}
