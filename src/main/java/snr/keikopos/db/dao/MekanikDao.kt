/*
 * Reads and saves mechanics, and returns rows changed after a version for sync.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.MekanikEntity

@Dao
interface MekanikDao {
    /**
     * A row shows only when both isDeleted and deleted are 0.
     */
    @Query("SELECT * FROM Mekanik WHERE isDeleted = 0 AND deleted = 0 ORDER BY nama")
    suspend fun selectAll(): List<MekanikEntity>

    /** Semua mekanik (termasuk terhapus) dengan versi baris di atas [rowVersion]. */
    @Query("SELECT * FROM Mekanik WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<MekanikEntity>

    /**
     * Returns the row whether deleted or not.
     */
    @Query("SELECT * FROM Mekanik WHERE id = :id")
    suspend fun selectById(id: String): MekanikEntity?

    @Upsert
    suspend fun upsert(entity: MekanikEntity)

    /**
     * Inserts or replaces each row by primary key.
     */
    @Upsert
    suspend fun upsertAll(list: List<MekanikEntity>)
}
