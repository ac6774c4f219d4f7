/*
 * Room queries for an item's tiered prices, one row per quantity level. Reads by kode return the
 * tiers sorted by qty in ascending order, and both upserts replace rows by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BarangMultiPriceEntity

@Dao
interface BarangMultiPriceDao {
    @Query("SELECT * FROM BarangMultiPrice WHERE isDeleted = 0")
    suspend fun selectAll(): List<BarangMultiPriceEntity>

    @Query("SELECT * FROM BarangMultiPrice WHERE barcode = :barcode AND isDeleted = 0")
    suspend fun selectByBarcode(barcode: String): List<BarangMultiPriceEntity>

    /**
     * Reads by id with no isDeleted filter, so a tombstoned tier is still returned.
     */
    @Query("SELECT * FROM BarangMultiPrice WHERE id = :id")
    suspend fun selectById(id: String): BarangMultiPriceEntity?

    @Query("SELECT * FROM BarangMultiPrice WHERE kode = :kode AND isDeleted = 0 ORDER BY qty")
    suspend fun selectByKode(kode: String): List<BarangMultiPriceEntity>

    /**
     * Uses the same qty order as the live query above, but keeps tombstoned tiers.
     */
    @Query("SELECT * FROM BarangMultiPrice WHERE kode = :kode ORDER BY qty")
    suspend fun selectByKodeIncludeDeleted(kode: String): List<BarangMultiPriceEntity>

    @Upsert
    suspend fun upsert(multiPrice: BarangMultiPriceEntity)

    @Upsert
    suspend fun upsert(multiPrices: List<BarangMultiPriceEntity>)
}
