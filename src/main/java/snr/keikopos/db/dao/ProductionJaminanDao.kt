/*
 * Reads and writes ProductionJaminan rows: full and incremental listings, an active total per SPK,
 * and upsert by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionJaminanEntity

@Dao
interface ProductionJaminanDao {
    @Query("SELECT * FROM ProductionJaminan ORDER BY noSpk, tanggal")
    suspend fun selectAllList(): List<ProductionJaminanEntity>

    /**
     * Soft-deleted rows are included, in ascending rowVersion, so the last row carries the highest
     * version seen.
     */
    @Query("SELECT * FROM ProductionJaminan WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionJaminanEntity>

    /** Total jaminan aktif SPK [noSpk]. */
    @Query("SELECT IFNULL(SUM(jumlah), 0) FROM ProductionJaminan WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun sumByNoSpk(noSpk: String): Double

    @Upsert
    suspend fun upsert(jaminan: ProductionJaminanEntity)
}
