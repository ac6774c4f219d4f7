/*
 * Reads active Sipnap records for a date range and writes records by upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.SipnapRecordEntity

@Dao
interface SipnapDao {
    /**
     * BETWEEN includes both bounds, so records dated exactly dari or sampai are returned.
     */
    @Query("SELECT * FROM SipnapRecord WHERE isDeleted = 0 AND tanggal BETWEEN :dari AND :sampai ORDER BY tanggal")
    suspend fun selectByPeriod(dari: String, sampai: String): List<SipnapRecordEntity>

    @Upsert
    suspend fun upsert(entity: SipnapRecordEntity)

    @Upsert
    suspend fun upsertAll(list: List<SipnapRecordEntity>)
}
