/*
 * Warranties are written in bulk or singly. selectAll returns only active rows, while selectAfter
 * and selectById also return deleted ones.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.WarrantyEntity

@Dao
interface WarrantyDao {
    @Upsert
    suspend fun upsertAll(list: List<WarrantyEntity>)

    /**
     * A warranty counts as active only when both isDeleted and deletedFlag are 0.
     */
    @Query("SELECT * FROM Warranty WHERE isDeleted = 0 AND deletedFlag = 0")
    suspend fun selectAll(): List<WarrantyEntity>

    /** Semua garansi (termasuk terhapus) dengan versi baris di atas [rowVersion]. */
    @Query("SELECT * FROM Warranty WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<WarrantyEntity>

    /**
     * This returns the warranty even when it is deleted.
     */
    @Query("SELECT * FROM Warranty WHERE id = :id")
    suspend fun selectById(id: String): WarrantyEntity?

    @Upsert
    suspend fun upsert(entity: WarrantyEntity)
}
