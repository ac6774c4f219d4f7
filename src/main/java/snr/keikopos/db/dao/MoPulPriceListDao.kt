/*
 * Holds the MoPul price list. It serves full and paged reads, and a search across kode, nama,
 * operator, tipe and nominal with a matching count. deleteAll plus upsert lets the list be
 * rebuilt.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.MoPulPriceListEntity

@Dao
interface MoPulPriceListDao {
    @Query("SELECT * FROM MoPulPriceList ORDER BY kode")
    suspend fun selectAllList(): List<MoPulPriceListEntity>

    /**
     * Sorted by kode so that pages follow a stable order.
     */
    @Query("SELECT * FROM MoPulPriceList ORDER BY kode LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long): List<MoPulPriceListEntity>

    /** Produk yang kode, nama, operator, tipe atau nominalnya memuat [q]. */
    @Query(
        """SELECT * FROM MoPulPriceList WHERE kode LIKE '%' || :q || '%' OR IFNULL(nama, '') LIKE '%' || :q || '%'
        OR IFNULL(operator, '') LIKE '%' || :q || '%' OR IFNULL(tipe, '') LIKE '%' || :q || '%'
        OR IFNULL(nominal, '') LIKE '%' || :q || '%' ORDER BY kode LIMIT :limit OFFSET :offset"""
    )
    suspend fun selectFilteredPaged(q: String, limit: Long, offset: Long): List<MoPulPriceListEntity>

    @Query("SELECT COUNT(*) FROM MoPulPriceList")
    suspend fun countAll(): Long

    /**
     * Same WHERE as selectFilteredPaged, so the count equals the sum of its pages; null columns
     * count as empty text.
     */
    @Query(
        """SELECT COUNT(*) FROM MoPulPriceList WHERE kode LIKE '%' || :q || '%' OR IFNULL(nama, '') LIKE '%' || :q || '%'
        OR IFNULL(operator, '') LIKE '%' || :q || '%' OR IFNULL(tipe, '') LIKE '%' || :q || '%'
        OR IFNULL(nominal, '') LIKE '%' || :q || '%'"""
    )
    suspend fun countFiltered(q: String): Long

    /**
     * Removes every row; nothing is kept.
     */
    @Query("DELETE FROM MoPulPriceList")
    suspend fun deleteAll()

    @Upsert
    suspend fun upsert(entity: MoPulPriceListEntity)
}
