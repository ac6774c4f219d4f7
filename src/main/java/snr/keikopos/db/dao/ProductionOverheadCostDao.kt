/*
 * Stores overhead costs per SPK: listings, the active rows of one SPK, a bulk soft delete, and
 * single or batch upserts.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionOverheadCostEntity

@Dao
interface ProductionOverheadCostDao {
    @Query("SELECT * FROM ProductionOverheadCost ORDER BY noSpk, tanggal")
    suspend fun selectAllList(): List<ProductionOverheadCostEntity>

    /**
     * Soft-deleted rows are returned too, ascending by rowVersion. Rows marked by deleteByNoSpk
     * reappear here because it stamps them with the new version, while rows that were already
     * deleted keep theirs.
     */
    @Query("SELECT * FROM ProductionOverheadCost WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionOverheadCostEntity>

    /** Overhead aktif SPK [noSpk]. */
    @Query("SELECT * FROM ProductionOverheadCost WHERE noSpk = :noSpk AND isDeleted = 0 ORDER BY tanggal")
    suspend fun selectByNoSpk(noSpk: String): List<ProductionOverheadCostEntity>

    /** Hapus lunak semua overhead aktif SPK [noSpk] dengan versi baris [rowVersion]. */
    @Query("UPDATE ProductionOverheadCost SET isDeleted = 1, rowVersion = :rowVersion WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun deleteByNoSpk(noSpk: String, rowVersion: Long)

    @Upsert
    suspend fun upsert(biaya: ProductionOverheadCostEntity)

    /**
     * The whole list goes in one upsert call.
     */
    @Upsert
    suspend fun upsert(list: List<ProductionOverheadCostEntity>)
}
