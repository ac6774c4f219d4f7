/*
 * Stock-use transactions are stored as head rows and detail rows that share noTrx. List screens
 * page through heads with selectHeadPaged and size the pager with countHeadFiltered, so both
 * queries must keep the same WHERE clause or the page count drifts from the rows shown.
 * updateDetailStatus copies a head's deletion flag and rowVersion onto all its detail rows in one
 * statement.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.StockUseDetailEntity
import snr.keikopos.db.entities.StockUseHeadEntity

@Dao
interface StockUseDao {
    @Query("SELECT * FROM StockUseHead WHERE id = :id")
    suspend fun selectHeadById(id: String): StockUseHeadEntity?

    /** Kepala yang cocok dengan kata kunci dan rentang tanggal (batas kosong = terbuka), terbaru dulu. */
    @Query(
        """SELECT * FROM StockUseHead
        WHERE (noTrx LIKE '%' || :keyword || '%' OR IFNULL(keterangan, '') LIKE '%' || :keyword || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * An empty keyword matches every head, because the pattern collapses to '%%'. The end bound
     * compares only the first length(sampai) characters of tanggal, so a ten-character date-only
     * sampai keeps every time on that day. The start bound compares whole strings, and a longer
     * tanggal with the same prefix sorts after a date-only dari.
     */
    suspend fun selectHeadPaged(keyword: String, dari: String?, sampai: String?, limit: Int, offset: Int): List<StockUseHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM StockUseHead
        WHERE (noTrx LIKE '%' || :keyword || '%' OR IFNULL(keterangan, '') LIKE '%' || :keyword || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)"""
    )
    /**
     * This uses the same filter as selectHeadPaged but has no ordering or paging, so its count is
     * the total across all pages.
     */
    suspend fun countHeadFiltered(keyword: String, dari: String?, sampai: String?): Long

    /**
     * There is no ORDER BY and no isDeleted filter, so detail rows come back in storage order,
     * including rows marked deleted.
     */
    @Query("SELECT * FROM StockUseDetail WHERE noTrx = :noTrx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<StockUseDetailEntity>

    /** Menyamakan status hapus dan versi baris dengan kepalanya. */
    @Query("UPDATE StockUseDetail SET isDeleted = :isDeleted, rowVersion = :rowVersion WHERE noTrx = :noTrx")
    suspend fun updateDetailStatus(noTrx: String, isDeleted: Int, rowVersion: Long)

    /**
     * Each head replaces any stored row with the same primary key, or is inserted when none
     * exists.
     */
    @Upsert
    suspend fun upsertHeads(list: List<StockUseHeadEntity>)

    @Upsert
    suspend fun upsertDetails(list: List<StockUseDetailEntity>)
}
