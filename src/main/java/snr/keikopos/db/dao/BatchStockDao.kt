/*
 * Room queries for stock batches, keyed by item, batch number and location. They serve batch
 * lookup, first-expiry-first-out picking and expiry reports. Expiry dates are compared as text,
 * which orders correctly only for the yyyy-MM-dd form that the queries assume.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BatchStockEntity

@Dao
interface BatchStockDao {
    /**
     * Returns the live batches of every item and location, in no set order.
     */
    @Query("SELECT * FROM BatchStock WHERE isDeleted = 0")
    suspend fun selectAll(): List<BatchStockEntity>

    /**
     * Unlike the other reads, this one also returns tombstoned batches.
     */
    @Query("SELECT * FROM BatchStock WHERE kodeBarang IN (:kodeList)")
    suspend fun selectByKodeList(kodeList: List<String>): List<BatchStockEntity>

    /** Batch aktif bernomor [noBatch]; yang masih berstok didahulukan. */
    @Query("SELECT * FROM BatchStock WHERE noBatch = :noBatch AND isDeleted = 0 ORDER BY stok > 0 DESC LIMIT 1")
    suspend fun selectByNoBatch(noBatch: String): BatchStockEntity?

    @Query("SELECT * FROM BatchStock WHERE kodeBarang = :kodeBarang AND noBatch = :noBatch AND lokasi = :lokasi AND isDeleted = 0 LIMIT 1")
    suspend fun selectByBarcodeAndBatch(kodeBarang: String, noBatch: String, lokasi: String): BatchStockEntity?

    /** Batch berstok dengan kedaluwarsa paling dekat (FEFO); batch tanpa tanggal paling akhir. */
    @Query("SELECT * FROM BatchStock WHERE kodeBarang = :kodeBarang AND lokasi = :lokasi AND stok > 0 AND isDeleted = 0 ORDER BY tglExpired IS NULL, tglExpired LIMIT 1")
    suspend fun selectFefo(kodeBarang: String, lokasi: String): BatchStockEntity?

    /** Batch berstok yang kedaluwarsa sebelum [tanggal] (yyyy-MM-dd). */
    @Query("SELECT * FROM BatchStock WHERE tglExpired < :tanggal AND stok > 0 AND isDeleted = 0 ORDER BY tglExpired")
    suspend fun selectExpired(tanggal: String): List<BatchStockEntity>

    /** Batch berstok yang kedaluwarsa dari [dari] sampai [sampai]. */
    @Query("SELECT * FROM BatchStock WHERE tglExpired BETWEEN :dari AND :sampai AND stok > 0 AND isDeleted = 0 ORDER BY tglExpired")
    suspend fun selectExpiringSoon(dari: String, sampai: String): List<BatchStockEntity>

    /**
     * Inserts or replaces one batch by primary key.
     */
    @Upsert
    suspend fun upsert(batch: BatchStockEntity)
}
