/*
 * Reads ResepDetail rows, either the active ones ordered by noResep and idx or all rows changed
 * after a rowVersion. It upserts them singly or in batches.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ResepDetailEntity

@Dao
interface ResepDetailDao {
    /** Semua baris resep (termasuk terhapus) dengan versi baris di atas [rowVersion]. */
    @Query("SELECT * FROM ResepDetail WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<ResepDetailEntity>

    @Query("SELECT * FROM ResepDetail WHERE isDeleted = 0 ORDER BY noResep, idx")
    suspend fun selectAll(): List<ResepDetailEntity>

    @Upsert
    suspend fun upsert(entity: ResepDetailEntity)

    /**
     * A whole list goes through one upsert call.
     */
    @Upsert
    suspend fun upsert(list: List<ResepDetailEntity>)
}
