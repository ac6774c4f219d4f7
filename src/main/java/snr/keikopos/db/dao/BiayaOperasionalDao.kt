/*
 * Room queries for operating cost transactions. The paged reads and the count share one WHERE
 * fragment, BIAYA_FILTER, for search and date bounds, which keeps their filtering identical.
 * selectPaged and countFiltered include deleted rows while selectPagedAktif adds isDeleted = 0, so
 * countFiltered does not give the total for the live pages.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BiayaOperasionalEntity

/**
 * Operating costs. Date bounds work as in [KasMasukDao]; a null bound does not filter. The search
 * looks at noTrx, keterangan and the cost's code and name.
 */
@Dao
interface BiayaOperasionalDao {
    /** Rows of the period, deleted ones too, newest first. */
    @Query("SELECT * FROM BiayaOperasional WHERE " + BIAYA_FILTER + " ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(search: String, startDate: String?, endDate: String?, limit: Int, offset: Int): List<BiayaOperasionalEntity>

    /** Live rows of the period, newest first. */
    @Query("SELECT * FROM BiayaOperasional WHERE isDeleted = 0 AND " + BIAYA_FILTER + " ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset")
    suspend fun selectPagedAktif(search: String, startDate: String?, endDate: String?, limit: Long, offset: Long): List<BiayaOperasionalEntity>

    /**
     * Counts deleted rows too, matching selectPaged rather than selectPagedAktif.
     */
    @Query("SELECT COUNT(*) FROM BiayaOperasional WHERE " + BIAYA_FILTER)
    suspend fun countFiltered(search: String, startDate: String?, endDate: String?): Int

    /**
     * Returns the highest noTrx by text order among those starting with prefix, deleted rows
     * included, or null when there are none.
     */
    @Query("SELECT MAX(noTrx) FROM BiayaOperasional WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    @Query("SELECT * FROM BiayaOperasional WHERE id = :id")
    suspend fun selectById(id: String): BiayaOperasionalEntity?

    @Upsert
    suspend fun upsert(biaya: BiayaOperasionalEntity)

    @Upsert
    suspend fun upsert(biaya: List<BiayaOperasionalEntity>)
}

/**
 * An empty search skips the text test, and a null or empty date bound skips that side of the
 * range. The end bound is compared with only as many leading characters of tanggal as it has, so a
 * date-only end covers the whole day. Because the fragment names its parameters, every query that
 * uses it must declare search, startDate and endDate.
 */
private const val BIAYA_FILTER =
    "(:search = '' OR noTrx LIKE '%' || :search || '%' OR keterangan LIKE '%' || :search || '%' " +
        "OR kodeBiaya LIKE '%' || :search || '%' OR namaBiaya LIKE '%' || :search || '%') " +
        "AND (IFNULL(:startDate, '') = '' OR tanggal >= :startDate) " +
        "AND (IFNULL(:endDate, '') = '' OR substr(tanggal, 1, length(:endDate)) <= :endDate)"
