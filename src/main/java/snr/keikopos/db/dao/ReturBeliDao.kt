/*
 * Handles purchase-return headers and their lines, linked by noTrx. Lookups, paged search and
 * counts work on headers. Period queries join each line to its header, so a line counts only while
 * both are active, and they date it by its own tanggal or else the header's. Numbering reads the
 * highest noTrx under a prefix.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity

/** Retur pembelian. Batas tanggal `sampai` tanpa jam mencakup seluruh hari itu; null = terbuka. */
@Dao
interface ReturBeliDao {
    /**
     * MAX compares text, so the result is the highest number only while the suffixes under the
     * prefix share one width; it is null when none exists.
     */
    @Query("SELECT MAX(noTrx) FROM ReturBeliHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    @Query("SELECT * FROM ReturBeliHead WHERE noTrx = :noTrx ORDER BY isDeleted LIMIT 1")
    suspend fun selectHeadByNoTrx(noTrx: String): ReturBeliHeadEntity?

    /** Retur aktif dengan tanggal dalam [dari]..[sampai]. */
    @Query(
        """SELECT * FROM ReturBeliHead WHERE isDeleted = 0 AND tanggal >= :dari
        AND substr(tanggal, 1, length(:sampai)) <= :sampai ORDER BY tanggal"""
    )
    /**
     * Cutting tanggal to the length of sampai lets a date-only bound include every time on that
     * day, while a full timestamp bound compares to that precision.
     */
    suspend fun selectHeadsByPeriod(dari: String, sampai: String): List<ReturBeliHeadEntity>

    /**
     * includeVoid is bound as 1 or 0, so true lets deleted headers through. A null fromDate or
     * toDate leaves that side open. Results run newest first, with noTrx breaking ties so pages
     * stay stable.
     */
    @Query(
        """SELECT * FROM ReturBeliHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(supplier, '') LIKE '%' || :q || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :q || '%' OR IFNULL(noFakturPotong, '') LIKE '%' || :q || '%')
          AND (:fromDate IS NULL OR tanggal >= :fromDate)
          AND (:toDate IS NULL OR substr(tanggal, 1, length(:toDate)) <= :toDate)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    suspend fun selectHeadPaged(
        q: String, fromDate: String?, toDate: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<ReturBeliHeadEntity>

    /**
     * Uses the same conditions as selectHeadPaged, so the total matches the pages it returns.
     */
    @Query(
        """SELECT COUNT(*) FROM ReturBeliHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(supplier, '') LIKE '%' || :q || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :q || '%' OR IFNULL(noFakturPotong, '') LIKE '%' || :q || '%')
          AND (:fromDate IS NULL OR tanggal >= :fromDate)
          AND (:toDate IS NULL OR substr(tanggal, 1, length(:toDate)) <= :toDate)"""
    )
    suspend fun countHeadFiltered(q: String, fromDate: String?, toDate: String?, includeVoid: Boolean): Long

    /**
     * All lines, deleted ones included, grouped by noTrx in line order.
     */
    @Query("SELECT * FROM ReturBeliDetail ORDER BY noTrx, idx")
    suspend fun selectAllDetails(): List<ReturBeliDetailEntity>

    /** Semua baris satu retur, termasuk yang terhapus. */
    @Query("SELECT * FROM ReturBeliDetail WHERE noTrx = :noTrx ORDER BY idx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<ReturBeliDetailEntity>

    @Query("SELECT * FROM ReturBeliDetail WHERE noTrx = :noTrx AND isDeleted = 0 ORDER BY idx")
    suspend fun selectDetailsByNoTrxAktif(noTrx: String): List<ReturBeliDetailEntity>

    /**
     * Deleted lines are included; an empty list matches nothing.
     */
    @Query("SELECT * FROM ReturBeliDetail WHERE noTrx IN (:noTrxList) ORDER BY noTrx, idx")
    suspend fun selectDetailsByNoTrxList(noTrxList: List<String>): List<ReturBeliDetailEntity>

    /** Baris aktif dari retur aktif dengan tanggal (baris, atau kepala) dalam [dari]..[sampai]. */
    @Query(
        """SELECT d.* FROM ReturBeliDetail d JOIN ReturBeliHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND IFNULL(d.tanggal, h.tanggal) >= :dari
          AND substr(IFNULL(d.tanggal, h.tanggal), 1, length(:sampai)) <= :sampai
        ORDER BY IFNULL(d.tanggal, h.tanggal), d.noTrx, d.idx"""
    )
    /**
     * IFNULL(d.tanggal, h.tanggal) both filters and sorts, so a line without its own date sits at
     * its header's date.
     */
    suspend fun selectDetailsByTanggalRange(dari: String, sampai: String): List<ReturBeliDetailEntity>

    /** Baris aktif satu barang dalam periode, di [lokasi] (semua lokasi bila null). */
    @Query(
        """SELECT d.* FROM ReturBeliDetail d JOIN ReturBeliHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang = :kodeBarang
          AND IFNULL(d.tanggal, h.tanggal) >= :dari
          AND substr(IFNULL(d.tanggal, h.tanggal), 1, length(:sampai)) <= :sampai
          AND (:lokasi IS NULL OR d.lokasi = :lokasi)
        ORDER BY IFNULL(d.tanggal, h.tanggal), d.noTrx, d.idx"""
    )
    /**
     * Uses the same date rule as selectDetailsByTanggalRange; lokasi is compared with d.lokasi,
     * and a null lokasi keeps all locations.
     */
    suspend fun selectDetailsByBarangAndPeriode(
        kodeBarang: String, dari: String, sampai: String, lokasi: String?,
    ): List<ReturBeliDetailEntity>

    /** Qty keluar per barang dari retur aktif dalam periode, di [lokasi] (semua lokasi bila null). */
    @Query(
        """SELECT d.kodeBarang AS kodeBarang, SUM(IFNULL(d.qty, 0)) AS totalQty
        FROM ReturBeliDetail d JOIN ReturBeliHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL
          AND IFNULL(d.tanggal, h.tanggal) >= :dari
          AND substr(IFNULL(d.tanggal, h.tanggal), 1, length(:sampai)) <= :sampai
          AND (:lokasi IS NULL OR d.lokasi = :lokasi)
        GROUP BY d.kodeBarang"""
    )
    /**
     * Lines with no kodeBarang are left out and a null qty counts as 0. kodeBarang and totalQty
     * are the column names the result rows are mapped from.
     */
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    /**
     * Header and lines are written by separate calls.
     */
    @Upsert
    suspend fun upsertHead(head: ReturBeliHeadEntity)

    @Upsert
    suspend fun upsertDetails(details: List<ReturBeliDetailEntity>)
}
