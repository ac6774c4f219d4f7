/*
 * Reads and saves locations; deleted ones stay as rows with isDeleted set, so selectAfter can
 * carry them to sync.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.LokasiEntity

@Dao
interface LokasiDao {
    /**
     * Only live locations, by kode.
     */
    @Query("SELECT * FROM Lokasi WHERE isDeleted = 0 ORDER BY kode")
    suspend fun selectAllList(): List<LokasiEntity>

    /** Semua baris (termasuk tombstone) dengan rowVersion di atas [rowVersion]. */
    @Query("SELECT * FROM Lokasi WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<LokasiEntity>

    /**
     * Returns the row whether deleted or not.
     */
    @Query("SELECT * FROM Lokasi WHERE id = :id")
    suspend fun selectById(id: String): LokasiEntity?

    @Upsert
    suspend fun upsert(lokasi: LokasiEntity)
}
