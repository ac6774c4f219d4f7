/*
 * Keeps SPK return rows: listings, the active returns of one SPK, and their quantity and claim
 * totals.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionReturnEntity

@Dao
interface ProductionReturnDao {
    /**
     * Returns every row, including deleted ones, by noSpk then tanggal. The sum queries below skip
     * deleted rows and return 0 rather than NULL when none match.
     */
    @Query("SELECT * FROM ProductionReturn ORDER BY noSpk, tanggal")
    suspend fun selectAllList(): List<ProductionReturnEntity>

    /**
     * Soft-deleted rows are included, ascending by rowVersion.
     */
    @Query("SELECT * FROM ProductionReturn WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionReturnEntity>

    /** Retur aktif SPK [noSpk]. */
    @Query("SELECT * FROM ProductionReturn WHERE noSpk = :noSpk AND isDeleted = 0 ORDER BY tanggal")
    suspend fun selectByNoSpk(noSpk: String): List<ProductionReturnEntity>

    /** Total qty retur aktif SPK [noSpk]. */
    @Query("SELECT IFNULL(SUM(qty), 0) FROM ProductionReturn WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun sumQtyByNoSpk(noSpk: String): Double

    /** Total klaim retur aktif SPK [noSpk]. */
    @Query("SELECT IFNULL(SUM(nilaiKlaim), 0) FROM ProductionReturn WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun sumKlaimByNoSpk(noSpk: String): Double

    /**
     * Inserts or replaces by primary key.
     */
    @Upsert
    suspend fun upsert(retur: ProductionReturnEntity)
}
