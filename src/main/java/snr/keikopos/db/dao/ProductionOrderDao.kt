/*
 * Reads and writes ProductionOrder rows: listings, and lookups by id or by noSpk. It finds the
 * highest existing noSpk or noNota under a prefix for numbering, and updates the paid partner fee
 * in place.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionOrderEntity

@Dao
interface ProductionOrderDao {
    @Query("SELECT * FROM ProductionOrder ORDER BY tanggal, noSpk")
    suspend fun selectAllList(): List<ProductionOrderEntity>

    /**
     * Soft-deleted rows are included; the ascending order makes the last row the newest version.
     */
    @Query("SELECT * FROM ProductionOrder WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionOrderEntity>

    @Query("SELECT * FROM ProductionOrder WHERE id = :id")
    suspend fun selectById(id: String): ProductionOrderEntity?

    @Query("SELECT * FROM ProductionOrder WHERE noSpk = :noSpk LIMIT 1")
    suspend fun selectByNoSpk(noSpk: String): ProductionOrderEntity?

    @Query("SELECT MAX(noSpk) FROM ProductionOrder WHERE noSpk LIKE :prefix || '%'")
    suspend fun getMaxNoSpkWithPrefix(prefix: String): String?

    @Query("SELECT MAX(noNota) FROM ProductionOrder WHERE noNota LIKE :prefix || '%'")
    suspend fun getMaxNoNotaWithPrefix(prefix: String): String?

    /** Total jasa rekanan yang sudah dibayar SPK [noSpk], dengan versi baris [rowVersion]. */
    @Query("UPDATE ProductionOrder SET jasaDibayar = :jasaDibayar, rowVersion = :rowVersion WHERE noSpk = :noSpk")
    suspend fun updateJasaDibayar(noSpk: String, jasaDibayar: Double, rowVersion: Long)

    /**
     * Replaces the whole row by primary key. updateJasaDibayar instead changes only jasaDibayar
     * and rowVersion, on every row matching noSpk, and does nothing when none matches.
     */
    @Upsert
    suspend fun upsert(order: ProductionOrderEntity)
}
