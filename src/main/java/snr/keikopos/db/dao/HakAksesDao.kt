/*
 * Room queries over HakAkses, ordered by level: all rows or active ones, incremental reads by
 * rowVersion, lookups by id or by active level, and an upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.HakAksesEntity

@Dao
interface HakAksesDao {
    @Query("SELECT * FROM HakAkses ORDER BY level")
    suspend fun getAllHakAkses(): List<HakAksesEntity>

    /**
     * Same order as getAllHakAkses, without rows flagged isDeleted.
     */
    @Query("SELECT * FROM HakAkses WHERE isDeleted = 0 ORDER BY level")
    suspend fun getActiveHakAkses(): List<HakAksesEntity>

    /** Hak akses dengan rowVersion di atas [version], termasuk yang terhapus. */
    @Query("SELECT * FROM HakAkses WHERE rowVersion > :version ORDER BY rowVersion")
    suspend fun selectAfter(version: Long): List<HakAksesEntity>

    /**
     * Returns deleted rows too, unlike getHakAksesByLevel.
     */
    @Query("SELECT * FROM HakAkses WHERE id = :id")
    suspend fun selectById(id: String): HakAksesEntity?

    /** Hak akses aktif untuk [level], atau null. */
    @Query("SELECT * FROM HakAkses WHERE level = :level AND isDeleted = 0 LIMIT 1")
    suspend fun getHakAksesByLevel(level: String): HakAksesEntity?

    @Upsert
    suspend fun upsert(item: HakAksesEntity)
}
