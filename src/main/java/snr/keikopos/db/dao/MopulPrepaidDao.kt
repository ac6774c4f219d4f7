/*
 * Reads and saves prepaid transactions; selectAll returns a Flow that Room re-runs and emits
 * whenever the table changes.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.MopulPrepaidEntity

@Dao
interface MopulPrepaidDao {
    /** Transaksi prabayar aktif, terbaru dulu. */
    @Query("SELECT * FROM MopulPrepaid WHERE isDeleted = 0 ORDER BY tgl_trx DESC")
    fun selectAll(): Flow<List<MopulPrepaidEntity>>

    /**
     * Returns the row whether deleted or not.
     */
    @Query("SELECT * FROM MopulPrepaid WHERE id = :id")
    suspend fun selectById(id: String): MopulPrepaidEntity?

    @Upsert
    suspend fun upsert(entity: MopulPrepaidEntity)
}
