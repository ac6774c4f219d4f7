/*
 * Reads and writes stock-split transactions. Heads are keyed by id and noTrx, and lines tie to a
 * head by noTrx, with jenis SUMBER for items taken out of stock and HASIL for items put in. Paged
 * head lists pair with a count that uses the same WHERE. The sums return per-item quantity in and
 * out for a period, and selectPasanganPecah pairs each produced item with a source.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity

/** Kode barang hasil pecah dan kode barang sumbernya. */
data class PasanganPecahRow(val hasil: String, val sumber: String)

@Dao
interface PecahStockDao {
    @Query("SELECT * FROM PecahStockHead WHERE id = :id")
    suspend fun selectHeadById(id: String): PecahStockHeadEntity?

    @Query("SELECT * FROM PecahStockHead WHERE noTrx = :noTrx")
    suspend fun selectHeadByNoTrx(noTrx: String): PecahStockHeadEntity?

    @Query("SELECT * FROM PecahStockHead ORDER BY tanggal DESC")
    suspend fun selectAllHeadList(): List<PecahStockHeadEntity>

    /** Kepala yang cocok dengan kata kunci dan rentang tanggal; yang terhapus hanya bila [includeVoid]. */
    @Query(
        """SELECT * FROM PecahStockHead
        WHERE (noTrx LIKE '%' || :keyword || '%' OR IFNULL(keterangan, '') LIKE '%' || :keyword || '%'
            OR IFNULL(lokasi, '') LIKE '%' || :keyword || '%')
          AND (:dateStart IS NULL OR tanggal >= :dateStart)
          AND (:dateEnd IS NULL OR substr(tanggal, 1, length(:dateEnd)) <= :dateEnd)
          AND (:includeVoid OR isDeleted = 0)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * A null dateStart or dateEnd leaves that side open; includeVoid is bound as 1 or 0, so true
     * lets voided heads through.
     */
    suspend fun selectHeadPaged(
        keyword: String, dateStart: String?, dateEnd: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<PecahStockHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM PecahStockHead
        WHERE (noTrx LIKE '%' || :keyword || '%' OR IFNULL(keterangan, '') LIKE '%' || :keyword || '%'
            OR IFNULL(lokasi, '') LIKE '%' || :keyword || '%')
          AND (:dateStart IS NULL OR tanggal >= :dateStart)
          AND (:dateEnd IS NULL OR substr(tanggal, 1, length(:dateEnd)) <= :dateEnd)
          AND (:includeVoid OR isDeleted = 0)"""
    )
    /**
     * Same WHERE as selectHeadPaged, so the count matches the total of its pages.
     */
    suspend fun countHeadFiltered(keyword: String, dateStart: String?, dateEnd: String?, includeVoid: Boolean): Long

    /**
     * Null when no noTrx starts with prefix; MAX compares text, so this is the highest number only
     * while suffixes share one width.
     */
    @Query("SELECT MAX(noTrx) FROM PecahStockHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Semua baris satu pecah stok, termasuk yang terhapus. */
    @Query("SELECT * FROM PecahStockDetail WHERE noTrx = :noTrx ORDER BY idx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<PecahStockDetailEntity>

    /** Untuk tiap barang hasil pecah aktif, barang sumbernya (pecah terakhir). */
    @Query(
        """SELECT h.kodeBarang AS hasil, MAX(s.kodeBarang) AS sumber
        FROM PecahStockDetail h JOIN PecahStockDetail s ON s.noTrx = h.noTrx AND s.jenis = 'SUMBER' AND s.isDeleted = 0
        WHERE h.jenis = 'HASIL' AND h.isDeleted = 0 AND h.kodeBarang IS NOT NULL AND s.kodeBarang IS NOT NULL
        GROUP BY h.kodeBarang"""
    )
    /**
     * Joins each live HASIL line to the live SUMBER lines of the same noTrx; when an item comes
     * from more than one source across transactions, MAX returns the greatest source code as text.
     */
    suspend fun selectPasanganPecah(): List<PasanganPecahRow>

    /** Qty barang hasil (masuk stok) per barang dalam periode, di [lokasi] atau semua lokasi bila null. */
    @Query(
        """SELECT d.kodeBarang AS kodeBarang, SUM(IFNULL(d.qty, 0)) AS totalQty
        FROM PecahStockDetail d JOIN PecahStockHead h ON h.noTrx = d.noTrx
        WHERE d.jenis = 'HASIL' AND d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL
          AND IFNULL(d.tanggal, h.tanggal) BETWEEN :dari AND :sampai
          AND (:lokasi IS NULL OR IFNULL(d.lokasi, h.lokasi) = :lokasi)
        GROUP BY d.kodeBarang"""
    )
    /**
     * A line's own tanggal and lokasi win over the head's. BETWEEN compares whole strings with
     * both ends inclusive, and a null qty adds 0. Rows map to QtyBarangRow by the aliases
     * kodeBarang and totalQty.
     */
    suspend fun sumMasukByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    /** Qty barang sumber (keluar stok) per barang dalam periode, di [lokasi] atau semua lokasi bila null. */
    @Query(
        """SELECT d.kodeBarang AS kodeBarang, SUM(IFNULL(d.qty, 0)) AS totalQty
        FROM PecahStockDetail d JOIN PecahStockHead h ON h.noTrx = d.noTrx
        WHERE d.jenis = 'SUMBER' AND d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL
          AND IFNULL(d.tanggal, h.tanggal) BETWEEN :dari AND :sampai
          AND (:lokasi IS NULL OR IFNULL(d.lokasi, h.lokasi) = :lokasi)
        GROUP BY d.kodeBarang"""
    )
    /**
     * Same rules as sumMasukByBarangAndPeriode, for SUMBER lines.
     */
    suspend fun sumKeluarByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    @Upsert
    suspend fun upsertHead(head: PecahStockHeadEntity)

    @Upsert
    suspend fun upsertDetails(list: List<PecahStockDetailEntity>)
}
