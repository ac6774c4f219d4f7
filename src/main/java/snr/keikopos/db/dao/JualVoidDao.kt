/*
 * Reads and saves void records by period.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.JualVoidEntity

@Dao
interface JualVoidDao {
    /** Catatan void bertanggal [dari]..[sampai]; batas tanpa jam mencakup seluruh hari itu. */
    @Query(
        """SELECT * FROM JualVoid WHERE substr(tanggal, 1, length(:dari)) >= :dari
        AND substr(tanggal, 1, length(:sampai)) <= :sampai ORDER BY tanggal"""
    )
    /**
     * Both bounds compare only as many leading characters of tanggal as they hold, so an empty
     * bound compares an empty string and filters nothing.
     */
    suspend fun selectByPeriod(dari: String, sampai: String): List<JualVoidEntity>

    @Upsert
    suspend fun upsert(item: JualVoidEntity)
}
