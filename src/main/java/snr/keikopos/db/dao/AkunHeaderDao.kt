/*
 * Reads and upserts account headers for incremental sync and lookup by id.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.AkunHeaderEntity

@Dao
interface AkunHeaderDao {
    /**
     * Rows with the same rowVersion are ordered by id.
     */
    @Query("SELECT * FROM AkunHeader WHERE rowVersion > :lastVersion ORDER BY rowVersion, id")
    suspend fun selectAfter(lastVersion: Long): List<AkunHeaderEntity>

    @Query("SELECT * FROM AkunHeader ORDER BY id")
    suspend fun selectAllList(): List<AkunHeaderEntity>

    /**
     * Null when no header has this id.
     */
    @Query("SELECT * FROM AkunHeader WHERE id = :id")
    suspend fun selectById(id: Int): AkunHeaderEntity?

    @Upsert
    suspend fun upsert(header: AkunHeaderEntity)
}
