/*
 * Stock transfers between locations are stored as head rows with lokasiAsal and lokasiTujuan, and
 * detail rows whose idTransfer holds the head's noTrx. List screens use the paged and count
 * queries, and getMaxNoTrxWithPrefix supports numbering new transfers. Stock-movement reports use
 * the two sum queries, where a detail's own tanggal and locations take precedence over its head's
 * values. QtyBarangRow carries one row of those sums, and its field names match the column aliases
 * in the SQL.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity

/** Jumlah qty per kode barang dalam satu periode (laporan mutasi stok). */
data class QtyBarangRow(val kodeBarang: String, val totalQty: Double)

@Dao
interface TransferStockDao {
    /**
     * This returns the head even when it is marked deleted, or null when the id is absent.
     */
    @Query("SELECT * FROM TransferStockHead WHERE id = :id")
    suspend fun selectHeadById(id: String): TransferStockHeadEntity?

    @Query("SELECT * FROM TransferStockHead WHERE noTrx = :noTrx")
    suspend fun selectHeadByNoTrx(noTrx: String): TransferStockHeadEntity?

    @Query("SELECT * FROM TransferStockHead ORDER BY tanggal DESC")
    suspend fun selectAllHeadList(): List<TransferStockHeadEntity>

    /** Kepala yang cocok dengan kata kunci dan rentang tanggal (batas kosong = terbuka), terbaru dulu. */
    @Query(
        """SELECT * FROM TransferStockHead
        WHERE (noTrx LIKE '%' || :keyword || '%' OR IFNULL(keterangan, '') LIKE '%' || :keyword || '%'
            OR IFNULL(lokasiAsal, '') LIKE '%' || :keyword || '%' OR IFNULL(lokasiTujuan, '') LIKE '%' || :keyword || '%')
          AND (:dateStartAsLong IS NULL OR tanggal >= :dateStartAsLong)
          AND (:dateEndAsLong IS NULL OR substr(tanggal, 1, length(:dateEndAsLong)) <= :dateEndAsLong)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * The keyword is matched against noTrx, keterangan and both locations, and an empty keyword
     * matches every head. The end bound compares only as many characters of tanggal as the bound
     * has. For example, a ten-character dateEndAsLong keeps every time on that day.
     */
    suspend fun selectHeadPaged(
        keyword: String, dateStartAsLong: String?, dateEndAsLong: String?, limit: Long, offset: Long,
    ): List<TransferStockHeadEntity>

    /**
     * This Int overload converts the limit and offset and delegates to the Room query above.
     * Overload resolution chooses between the two by argument type, Int versus Long.
     */
    suspend fun selectHeadPaged(keyword: String, dateStart: String?, dateEnd: String?, limit: Int, offset: Int) =
        selectHeadPaged(keyword, dateStart, dateEnd, limit.toLong(), offset.toLong())

    @Query(
        """SELECT COUNT(*) FROM TransferStockHead
        WHERE (noTrx LIKE '%' || :keyword || '%' OR IFNULL(keterangan, '') LIKE '%' || :keyword || '%'
            OR IFNULL(lokasiAsal, '') LIKE '%' || :keyword || '%' OR IFNULL(lokasiTujuan, '') LIKE '%' || :keyword || '%')
          AND (:dateStart IS NULL OR tanggal >= :dateStart)
          AND (:dateEnd IS NULL OR substr(tanggal, 1, length(:dateEnd)) <= :dateEnd)"""
    )
    /**
     * The WHERE clause must stay identical to selectHeadPaged's so the page count matches; only
     * the parameter names differ.
     */
    suspend fun countHeadFiltered(keyword: String, dateStart: String?, dateEnd: String?): Long

    /**
     * Comparison is on text, so the maximum is found lexically. For example, a suffix of "10"
     * sorts after "09" but before "9". The result is null when no noTrx starts with prefix.
     */
    @Query("SELECT MAX(noTrx) FROM TransferStockHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Semua baris satu transfer, termasuk yang terhapus. */
    @Query("SELECT * FROM TransferStockDetail WHERE idTransfer = :noTrx ORDER BY idx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<TransferStockDetailEntity>

    /** Qty masuk ke [lokasi] (semua lokasi bila null) per barang dari transfer aktif dalam periode. */
    @Query(
        """SELECT d.kodeBarang AS kodeBarang, SUM(IFNULL(d.qty, 0)) AS totalQty
        FROM TransferStockDetail d JOIN TransferStockHead h ON h.noTrx = d.idTransfer
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL
          AND IFNULL(d.tanggal, h.tanggal) BETWEEN :dari AND :sampai
          AND (:lokasi IS NULL OR IFNULL(d.lokasiTujuan, h.lokasiTujuan) = :lokasi)
        GROUP BY d.kodeBarang"""
    )
    /**
     * The inner join drops details that have no matching head, and both the detail and the head
     * must be active. BETWEEN is inclusive on whole strings, so a bare-date sampai leaves out rows
     * on that day whose tanggal also carries a time. With a non-null lokasi, a detail's
     * lokasiTujuan wins over the head's.
     */
    suspend fun sumMasukByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    /** Qty keluar dari [lokasi] (semua lokasi bila null) per barang dari transfer aktif dalam periode. */
    @Query(
        """SELECT d.kodeBarang AS kodeBarang, SUM(IFNULL(d.qty, 0)) AS totalQty
        FROM TransferStockDetail d JOIN TransferStockHead h ON h.noTrx = d.idTransfer
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL
          AND IFNULL(d.tanggal, h.tanggal) BETWEEN :dari AND :sampai
          AND (:lokasi IS NULL OR IFNULL(d.lokasiAsal, h.lokasiAsal) = :lokasi)
        GROUP BY d.kodeBarang"""
    )
    /**
     * This mirrors the masuk query using lokasiAsal. Each transfer line counts as keluar at its
     * origin and masuk at its destination, so with lokasi null both sums return the same totals.
     */
    suspend fun sumKeluarByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    /**
     * Writes the head only; its detail rows are written separately through upsertDetails.
     */
    @Upsert
    suspend fun upsertHead(head: TransferStockHeadEntity)

    @Upsert
    suspend fun upsertDetails(list: List<TransferStockDetailEntity>)
}
