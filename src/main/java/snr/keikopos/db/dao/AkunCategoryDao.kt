/*
 * Reads and upserts account categories, which AkunGroup rows refer to by categoryId.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.AkunCategoryEntity

@Dao
interface AkunCategoryDao {
    /**
     * Every row with a higher rowVersion, ordered by rowVersion then id, so a reader can continue
     * from the last value it saw.
     */
    @Query("SELECT * FROM AkunCategory WHERE rowVersion > :lastVersion ORDER BY rowVersion, id")
    suspend fun selectAfter(lastVersion: Long): List<AkunCategoryEntity>

    @Query("SELECT * FROM AkunCategory WHERE id = :id")
    suspend fun selectById(id: Int): AkunCategoryEntity?

    @Query("SELECT * FROM AkunCategory ORDER BY id")
    suspend fun selectAllList(): List<AkunCategoryEntity>

    @Upsert
    suspend fun upsert(kategori: AkunCategoryEntity)
}
