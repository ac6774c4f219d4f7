/*
 * Room queries over supplier debt payments in Hutang: an id lookup, a paged search with a matching
 * count, the highest noTrx under a prefix, the total paid against one purchase invoice, and an
 * upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.HutangEntity

/** Pembayaran hutang supplier. Batas tanggal `to` tanpa jam mencakup seluruh hari itu; null = terbuka. */
@Dao
interface HutangDao {
    @Query("SELECT * FROM Hutang WHERE id = :id")
    suspend fun selectById(id: String): HutangEntity?

    @Query(
        """SELECT * FROM Hutang
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(supplier, '') LIKE '%' || :search || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :search || '%' OR IFNULL(beliId, '') LIKE '%' || :search || '%')
          AND (:from IS NULL OR tanggal >= :from)
          AND (:to IS NULL OR substr(tanggal, 1, length(:to)) <= :to)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * includeVoid true lets deleted rows through. search is matched as a substring of noTrx,
     * supplier, namaSupplier or beliId. The lower bound compares the whole text, so a bare date in
     * from admits timed entries on that day, because a longer string sharing the prefix sorts
     * after it.
     */
    suspend fun selectPaged(
        search: String, from: String?, to: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<HutangEntity>

    @Query(
        """SELECT COUNT(*) FROM Hutang
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(supplier, '') LIKE '%' || :search || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :search || '%' OR IFNULL(beliId, '') LIKE '%' || :search || '%')
          AND (:from IS NULL OR tanggal >= :from)
          AND (:to IS NULL OR substr(tanggal, 1, length(:to)) <= :to)"""
    )
    /**
     * Keeps the exact WHERE of selectPaged, without the order and paging.
     */
    suspend fun countFiltered(search: String, from: String?, to: String?, includeVoid: Boolean): Long

    /**
     * MAX on text follows string order, which matches numeric order only while suffixes have equal
     * width: X0009 sorts below X0010, but X9 sorts above X10. Returns null when nothing matches.
     */
    @Query("SELECT MAX(noTrx) FROM Hutang WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Jumlah pembayaran aktif yang menunjuk nota beli [noTrx]. */
    @Query("SELECT IFNULL(SUM(IFNULL(bayar, 0)), 0) FROM Hutang WHERE beliId = :noTrx AND isDeleted = 0")
    suspend fun sumBayarPerFaktur(noTrx: String): Double

    @Upsert
    suspend fun upsert(item: HutangEntity)
}
