/*
 * Lists, counts and saves cash-out rows, and returns rows changed after a version for sync.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.KasKeluarEntity

/**
 * Date bounds are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; an empty bound does not filter, and an
 * end bound compares only as many characters of [KasKeluarEntity.tanggal] as it has, so a bare date
 * takes in its whole day.
 */
@Dao
interface KasKeluarDao {
    /** Rows of the period, deleted ones too, newest first. */
    @Query(
        "SELECT * FROM KasKeluar WHERE " + KAS_FILTER + " ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"
    )
    suspend fun selectPaged(search: String, startDate: String, endDate: String, limit: Int, offset: Int): List<KasKeluarEntity>

    /**
     * Counts with the same KAS_FILTER as selectPaged, so the total matches the pages.
     */
    @Query("SELECT COUNT(*) FROM KasKeluar WHERE " + KAS_FILTER)
    suspend fun countFiltered(search: String, startDate: String, endDate: String): Int

    /**
     * Null when no noTrx starts with prefix; MAX compares text, so the result is the highest
     * number only while suffixes share one width.
     */
    @Query("SELECT MAX(noTrx) FROM KasKeluar WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Rows changed after [lastVersion] and dated on or after [cutoff] ("yyyy-MM-dd"). */
    @Query("SELECT * FROM KasKeluar WHERE rowVersion > :lastVersion AND tanggal >= :cutoff ORDER BY rowVersion, id")
    suspend fun selectAfterWithCutoff(lastVersion: Long, cutoff: String): List<KasKeluarEntity>

    /**
     * Returns the row whether deleted or not.
     */
    @Query("SELECT * FROM KasKeluar WHERE id = :id")
    suspend fun selectById(id: String): KasKeluarEntity?

    @Upsert
    suspend fun upsert(kas: KasKeluarEntity)

    /**
     * Each row is inserted or replaces the one with its primary key.
     */
    @Upsert
    suspend fun upsert(kas: List<KasKeluarEntity>)
}
