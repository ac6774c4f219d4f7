/*
 * Room queries over Expedisi: every row in nama order, deleted ones included, a lookup by nama
 * that prefers an active row and then the highest rowVersion, and an upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ExpedisiEntity

@Dao
interface ExpedisiDao {
    /** Semua expedisi, termasuk yang terhapus. */
    @Query("SELECT * FROM Expedisi ORDER BY nama")
    suspend fun selectAllList(): List<ExpedisiEntity>

    /** Expedisi dengan [nama]; baris aktif didahulukan. */
    @Query("SELECT * FROM Expedisi WHERE nama = :nama ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectByNama(nama: String): ExpedisiEntity?

    @Upsert
    suspend fun upsert(item: ExpedisiEntity)
}
