/*
 * Stores sales order heads and serves search lists, salesman names and the highest order number
 * for a prefix. When an order is invoiced, it moves from OPEN to TERKIRIM through markTerkirim.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.JualOrderHeadEntity

/** Sales Order. Batas tanggal kosong = terbuka; `sampai` tanpa jam mencakup seluruh hari itu. */
@Dao
interface JualOrderHeadDao {
    /**
     * A noOrder may exist as both a voided and a live row; sorting by isDeleted returns the live
     * one first, and null when neither exists.
     */
    @Query("SELECT * FROM JualOrderHead WHERE noOrder = :noOrder ORDER BY isDeleted LIMIT 1")
    suspend fun selectByNoOrder(noOrder: String): JualOrderHeadEntity?

    /** SO aktif; [status] null = semua status, [onlyOpen] 1 = hanya OPEN yang belum difakturkan. */
    @Query(
        """SELECT * FROM JualOrderHead
        WHERE isDeleted = 0
          AND (noOrder LIKE '%' || :q || '%' OR IFNULL(customer, '') LIKE '%' || :q || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :q || '%' OR IFNULL(salesman, '') LIKE '%' || :q || '%')
          AND (:dari = '' OR tanggal >= :dari)
          AND (:sampai = '' OR substr(tanggal, 1, length(:sampai)) <= :sampai)
          AND (:status IS NULL OR status = :status)
          AND (:onlyOpen = 0 OR (status = 'OPEN' AND IFNULL(noTrx, '') = ''))
        ORDER BY tanggal DESC, noOrder DESC"""
    )
    /**
     * Each optional text column is wrapped in IFNULL, so a null never fails the LIKE and an empty
     * q matches every row; results are newest first, with noOrder breaking ties on the same
     * tanggal.
     */
    suspend fun selectFiltered(q: String, dari: String, sampai: String, status: String?, onlyOpen: Int): List<JualOrderHeadEntity>

    @Query(
        """SELECT DISTINCT salesman FROM JualOrderHead
        WHERE isDeleted = 0 AND IFNULL(salesman, '') <> '' ORDER BY salesman"""
    )
    suspend fun selectSalesmanList(): List<String>

    /**
     * Returns the greatest noOrder, deleted ones included, or null when none starts with prefix;
     * MAX compares text, so this is the highest number only while suffixes share one width.
     */
    @Query("SELECT MAX(noOrder) FROM JualOrderHead WHERE noOrder LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Tandai SO OPEN [noOrder] terkirim sebagai nota [noTrx]; hasil = jumlah baris yang berubah. */
    @Query(
        """UPDATE JualOrderHead SET status = 'TERKIRIM', noTrx = :noTrx, tanggalKonfirmasi = :tanggal,
            rowVersion = :rowVersion
        WHERE noOrder = :noOrder AND isDeleted = 0 AND status = 'OPEN'"""
    )
    /**
     * The status and isDeleted guards make a repeat call, or a call on a voided order, change
     * nothing and return 0.
     */
    suspend fun markTerkirim(noOrder: String, noTrx: String, tanggal: String, rowVersion: Long): Int

    @Upsert
    suspend fun upsert(item: JualOrderHeadEntity)

    @Upsert
    suspend fun upsertAll(items: List<JualOrderHeadEntity>)
}
