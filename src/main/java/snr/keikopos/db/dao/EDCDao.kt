/*
 * Room queries over EDC: active rows in noAccount order, incremental reads by rowVersion that also
 * return deleted rows, lookups by id or noAccount, and a single-row upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.EDCEntity

@Dao
interface EDCDao {
    /** EDC aktif. */
    @Query("SELECT * FROM EDC WHERE isDeleted = 0 ORDER BY noAccount")
    suspend fun selectAllList(): List<EDCEntity>

    /** EDC dengan rowVersion di atas [version], termasuk yang terhapus. */
    @Query("SELECT * FROM EDC WHERE rowVersion > :version ORDER BY rowVersion")
    suspend fun selectAfter(version: Long): List<EDCEntity>

    /**
     * Returns the row whatever its isDeleted flag; null only when no row has that id.
     */
    @Query("SELECT * FROM EDC WHERE id = :id")
    suspend fun selectById(id: String): EDCEntity?

    /** EDC dengan [noAccount]; baris aktif didahulukan. */
    @Query("SELECT * FROM EDC WHERE noAccount = :noAccount ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectByNoAccount(noAccount: String): EDCEntity?

    @Upsert
    suspend fun upsert(item: EDCEntity)
}
