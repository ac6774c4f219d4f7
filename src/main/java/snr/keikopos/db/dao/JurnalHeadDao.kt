package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.JurnalHeadEntity

/**
 * Journal heads. Period bounds compare with [JurnalHeadEntity.tanggal]; an end bound compares only
 * as many characters as it has, so a bare date takes in its whole day.
 */
@Dao
interface JurnalHeadDao {
    /** Live heads of the period matching [search] on noTrx or keterangan, newest first. */
    @Query("SELECT * FROM JurnalHead WHERE isDeleted = 0 AND " + HEAD_FILTER + " ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(search: String, dari: String, sampai: String, limit: Int, offset: Int): List<JurnalHeadEntity>

    @Query("SELECT COUNT(*) FROM JurnalHead WHERE isDeleted = 0 AND " + HEAD_FILTER)
    suspend fun countFiltered(search: String, dari: String, sampai: String): Int

    /** Debet and kredit totals of the live lines of every head that [countFiltered] counts. */
    @Query(
        "SELECT 0 AS bulan, '' AS kodeAkun, IFNULL(SUM(debet), 0) AS debet, IFNULL(SUM(kredit), 0) AS kredit FROM JurnalDetail " +
            "WHERE isDeleted = 0 AND headId IN (SELECT id FROM JurnalHead WHERE isDeleted = 0 AND " + HEAD_FILTER + ")"
    )
    suspend fun sumFiltered(search: String, dari: String, sampai: String): MutasiAkun

    /** Live heads of the period, oldest first. */
    @Query("SELECT * FROM JurnalHead WHERE isDeleted = 0 AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai ORDER BY tanggal, noTrx")
    suspend fun selectByPeriod(dari: String, sampai: String): List<JurnalHeadEntity>

    /** Live auto journals dated from [dari] to [sampai] ("yyyy-MM-dd"). */
    @Query("SELECT * FROM JurnalHead WHERE isDeleted = 0 AND isAuto = 1 AND substr(tanggal, 1, 10) BETWEEN :dari AND :sampai ORDER BY tanggal, noTrx")
    suspend fun selectAutoByDateRange(dari: String, sampai: String): List<JurnalHeadEntity>

    /** Every live head. */
    @Query("SELECT * FROM JurnalHead WHERE isDeleted = 0 ORDER BY tanggal, noTrx")
    suspend fun selectAllHeadList(): List<JurnalHeadEntity>

    /** Every head, deleted ones too. */
    @Query("SELECT * FROM JurnalHead ORDER BY tanggal, noTrx")
    suspend fun selectRiwayatHeadList(): List<JurnalHeadEntity>

    @Query("SELECT * FROM JurnalHead WHERE id = :id")
    suspend fun selectHeadById(id: String): JurnalHeadEntity?

    @Query("SELECT * FROM JurnalHead WHERE noTrx = :noTrx ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectHeadByNoTrx(noTrx: String): JurnalHeadEntity?

    /** Date of the oldest live journal. */
    @Query("SELECT MIN(tanggal) FROM JurnalHead WHERE isDeleted = 0")
    suspend fun selectMinTanggal(): String?

    @Query("SELECT MAX(noTrx) FROM JurnalHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    @Query("SELECT MAX(rowVersion) FROM JurnalHead")
    suspend fun getMaxRowVersion(): Long?

    /** Heads changed after [lastVersion] and dated on or after [cutoff] ("yyyy-MM-dd"). */
    @Query("SELECT * FROM JurnalHead WHERE rowVersion > :lastVersion AND tanggal >= :cutoff ORDER BY rowVersion, id")
    suspend fun selectAfterWithCutoff(lastVersion: Long, cutoff: String): List<JurnalHeadEntity>

    @Upsert
    suspend fun upsertHead(head: JurnalHeadEntity)

    @Query("UPDATE JurnalHead SET isDeleted = 1, rowVersion = :versi WHERE id = :id")
    suspend fun tombstoneHead(id: String, versi: Long)

    @Query("UPDATE JurnalHead SET isDeleted = 0, rowVersion = :versi WHERE id = :id")
    suspend fun restoreHead(id: String, versi: Long)

    /**
     * Tombstones the live auto journals made by processing the day [tanggal] ("yyyy-MM-dd",
     * sourceId "BATCH_yyyy-MM-dd"); returns how many.
     */
    @Query("UPDATE JurnalHead SET isDeleted = 1, rowVersion = :versi WHERE isAuto = 1 AND isDeleted = 0 AND sourceId = 'BATCH_' || :tanggal")
    suspend fun deleteAutoBySourceDate(tanggal: String, versi: Long): Int
}

private const val HEAD_FILTER =
    "(:search = '' OR noTrx LIKE '%' || :search || '%' OR keterangan LIKE '%' || :search || '%') " +
        "AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai"
