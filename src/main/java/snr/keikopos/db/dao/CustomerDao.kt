/*
 * Room queries over Customer: full and paged lists in kode order, lookups by id or kode, and two
 * pairs of substring searches over kode, nama and telepon. In each pair, the page query has a
 * COUNT partner with the same filter, so callers can work out page totals. Deleted customers stay
 * in the table with isDeleted set, and each query decides whether to show them.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.CustomerEntity

@Dao
interface CustomerDao {
    /** Semua pelanggan, termasuk yang terhapus. */
    @Query("SELECT * FROM Customer ORDER BY kode")
    suspend fun selectAllList(): List<CustomerEntity>

    @Query("SELECT * FROM Customer WHERE id = :id")
    suspend fun selectById(id: String): CustomerEntity?

    /** Pelanggan dengan [kode]; baris aktif didahulukan. */
    @Query("SELECT * FROM Customer WHERE kode = :kode ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectByKode(kode: String): CustomerEntity?

    @Query("SELECT * FROM Customer ORDER BY kode LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long): List<CustomerEntity>

    /** Pelanggan aktif yang kode, nama atau teleponnya memuat [query]. */
    @Query(
        "SELECT * FROM Customer WHERE isDeleted = 0 AND (kode LIKE '%' || :query || '%' " +
            "OR nama LIKE '%' || :query || '%' OR telepon LIKE '%' || :query || '%') " +
            "ORDER BY kode LIMIT :limit OFFSET :offset"
    )
    /**
     * An empty query turns every pattern into '%%', so all active customers are paged.
     * LIMIT/OFFSET walk the list in kode order.
     */
    suspend fun selectFilteredPaged(query: String, limit: Long, offset: Long): List<CustomerEntity>

    @Query(
        "SELECT COUNT(*) FROM Customer WHERE isDeleted = 0 AND (kode LIKE '%' || :query || '%' " +
            "OR nama LIKE '%' || :query || '%' OR telepon LIKE '%' || :query || '%')"
    )
    suspend fun selectFilteredCount(query: String): Int

    /** Satu halaman pencarian [q] (kode/nama/telepon); baris terhapus ikut bila [termasukTerhapus] = 1. */
    @Query(
        "SELECT * FROM Customer WHERE (:termasukTerhapus = 1 OR isDeleted = 0) AND (kode LIKE '%' || :q || '%' " +
            "OR nama LIKE '%' || :q || '%' OR telepon LIKE '%' || :q || '%') ORDER BY kode LIMIT :limit OFFSET :offset"
    )
    /**
     * The deleted-row switch is an Int here: only 1 lets deleted rows through, and any other value
     * hides them.
     */
    suspend fun selectPagedFiltered(q: String, termasukTerhapus: Int, limit: Int, offset: Long): List<CustomerEntity>

    @Query(
        "SELECT COUNT(*) FROM Customer WHERE (:termasukTerhapus = 1 OR isDeleted = 0) AND (kode LIKE '%' || :q || '%' " +
            "OR nama LIKE '%' || :q || '%' OR telepon LIKE '%' || :q || '%')"
    )
    /**
     * This must keep the same WHERE as selectPagedFiltered, or the count stops matching the rows
     * that are paged.
     */
    suspend fun hitungPagedFiltered(q: String, termasukTerhapus: Int): Int

    @Upsert
    suspend fun upsert(item: CustomerEntity)
}
