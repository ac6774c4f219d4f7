/*
 * Keeps plan rows per SPK: listings, the active plans of one SPK, a bulk soft delete, and upsert
 * by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionPlanEntity

@Dao
interface ProductionPlanDao {
    /**
     * Every row, deleted or not, ordered by noSpk.
     */
    @Query("SELECT * FROM ProductionPlan ORDER BY noSpk")
    suspend fun selectAllList(): List<ProductionPlanEntity>

    /**
     * Soft-deleted rows are included, ascending by rowVersion; deleteByNoSpk gives the rows it
     * marks the new version, so they appear here.
     */
    @Query("SELECT * FROM ProductionPlan WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionPlanEntity>

    /** Rencana aktif SPK [noSpk]. */
    @Query("SELECT * FROM ProductionPlan WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun selectByNoSpk(noSpk: String): List<ProductionPlanEntity>

    /** Hapus lunak semua rencana aktif SPK [noSpk] dengan versi baris [rowVersion]. */
    @Query("UPDATE ProductionPlan SET isDeleted = 1, rowVersion = :rowVersion WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun deleteByNoSpk(noSpk: String, rowVersion: Long)

    @Upsert
    suspend fun upsert(plan: ProductionPlanEntity)
}
