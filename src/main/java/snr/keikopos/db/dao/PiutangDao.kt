/*
 * Reads and writes customer receipt rows, with paged listing and a count that share one filter on
 * void status, text search and date bounds.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.PiutangEntity

/** Penerimaan piutang. Batas tanggal `to` tanpa jam mencakup seluruh hari itu; null = terbuka. */
@Dao
interface PiutangDao {
    @Query("SELECT * FROM Piutang WHERE id = :id")
    suspend fun selectById(id: String): PiutangEntity?

    @Query(
        """SELECT * FROM Piutang
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(customer, '') LIKE '%' || :search || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :search || '%' OR IFNULL(jualId, '') LIKE '%' || :search || '%')
          AND (:from IS NULL OR tanggal >= :from)
          AND (:to IS NULL OR substr(tanggal, 1, length(:to)) <= :to)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * An empty search matches every row, because the pattern reduces to two wildcards, and
     * includeVoid true skips the isDeleted filter. The to bound compares only as many leading
     * characters of tanggal as to itself has, so a date-only bound admits any time on that day,
     * while from compares whole strings.
     */
    suspend fun selectPaged(
        search: String, from: String?, to: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<PiutangEntity>

    @Query(
        """SELECT COUNT(*) FROM Piutang
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(customer, '') LIKE '%' || :search || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :search || '%' OR IFNULL(jualId, '') LIKE '%' || :search || '%')
          AND (:from IS NULL OR tanggal >= :from)
          AND (:to IS NULL OR substr(tanggal, 1, length(:to)) <= :to)"""
    )
    /**
     * The count uses the same WHERE clause as selectPaged, so the total matches the pages it
     * lists.
     */
    suspend fun countFiltered(search: String, from: String?, to: String?, includeVoid: Boolean): Long

    /**
     * The highest number starting with prefix is chosen by text comparison, and the result is null
     * when none match.
     */
    @Query("SELECT MAX(noTrx) FROM Piutang WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Jumlah penerimaan aktif yang menunjuk nota jual [noTrx]. */
    @Query("SELECT IFNULL(SUM(IFNULL(bayar, 0)), 0) FROM Piutang WHERE jualId = :noTrx AND isDeleted = 0")
    suspend fun sumBayarPerFaktur(noTrx: String): Double

    @Upsert
    suspend fun upsert(item: PiutangEntity)
}
