/*
 * Room queries over Jenis: active rows in kode order, incremental reads by rowVersion, an id
 * lookup and an upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.JenisEntity

@Dao
interface JenisDao {
    @Query("SELECT * FROM Jenis WHERE isDeleted = 0 ORDER BY kode")
    suspend fun selectAllList(): List<JenisEntity>

    /** Semua baris (termasuk tombstone) dengan rowVersion di atas [rowVersion]. */
    @Query("SELECT * FROM Jenis WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<JenisEntity>

    /**
     * Returns the row even when it is flagged isDeleted.
     */
    @Query("SELECT * FROM Jenis WHERE id = :id")
    suspend fun selectById(id: String): JenisEntity?

    @Upsert
    suspend fun upsert(jenis: JenisEntity)
}
