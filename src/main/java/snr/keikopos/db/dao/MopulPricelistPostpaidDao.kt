/*
 * Holds the postpaid price list, sorted by code; deleteAll with upsert lets the whole list be
 * replaced.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity

@Dao
interface MopulPricelistPostpaidDao {
    @Query("SELECT * FROM MopulPricelistPostpaid ORDER BY code")
    suspend fun selectAllList(): List<MopulPricelistPostpaidEntity>

    /**
     * Removes every row.
     */
    @Query("DELETE FROM MopulPricelistPostpaid")
    suspend fun deleteAll()

    @Upsert
    suspend fun upsert(entity: MopulPricelistPostpaidEntity)
}
