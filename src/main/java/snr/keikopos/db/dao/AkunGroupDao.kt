/*
 * Reads and upserts account groups, each tied to an AkunCategory by categoryId.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.AkunGroupEntity

@Dao
interface AkunGroupDao {
    /**
     * Deleted groups come back too, so removals reach the reader; id breaks ties in rowVersion.
     */
    @Query("SELECT * FROM AkunGroup WHERE rowVersion > :lastVersion ORDER BY rowVersion, id")
    suspend fun selectAfter(lastVersion: Long): List<AkunGroupEntity>

    /**
     * Includes deleted groups, unlike selectByCategoryId.
     */
    @Query("SELECT * FROM AkunGroup ORDER BY id")
    suspend fun selectAllList(): List<AkunGroupEntity>

    /** Live groups of one category. */
    @Query("SELECT * FROM AkunGroup WHERE categoryId = :categoryId AND isDeleted = 0 ORDER BY id")
    suspend fun selectByCategoryId(categoryId: Int): List<AkunGroupEntity>

    @Query("SELECT * FROM AkunGroup WHERE id = :id")
    suspend fun selectById(id: Int): AkunGroupEntity?

    @Upsert
    suspend fun upsert(group: AkunGroupEntity)
}
