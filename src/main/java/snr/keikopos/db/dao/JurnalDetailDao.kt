/*
 * Reads and writes journal lines, tied to a head by headId and ordered by idx, and sums them per
 * account for reports. Lines are never removed: voiding sets isDeleted and stamps a new
 * rowVersion. The versions tie lines to their head, since restoreDetailsByHeadId brings back only
 * lines whose version equals the head's. Bulk voids of auto journals pick heads by sourceId, so
 * the line update must run while those heads are still live.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.JurnalDetailEntity

/** Debet and kredit totals of one account (of one month, when [bulan] is not 0). */
data class MutasiAkun(val bulan: Int, val kodeAkun: String, val debet: Double, val kredit: Double)

@Dao
interface JurnalDetailDao {
    @Upsert
    suspend fun upsertDetails(details: List<JurnalDetailEntity>)

    /** Live lines of one journal in order. */
    @Query("SELECT * FROM JurnalDetail WHERE headId = :headId AND isDeleted = 0 ORDER BY idx")
    suspend fun selectDetailsByHeadId(headId: String): List<JurnalDetailEntity>

    /** All lines of one journal, voided ones too. */
    @Query("SELECT * FROM JurnalDetail WHERE headId = :headId ORDER BY isDeleted, idx")
    suspend fun selectDetailsByHeadIdTermasukVoid(headId: String): List<JurnalDetailEntity>

    /** All lines of the given journals, voided ones too (so that sync carries tombstones). */
    @Query("SELECT * FROM JurnalDetail WHERE headId IN (:headIds) ORDER BY headId, idx")
    suspend fun selectDetailsByHeadIds(headIds: List<String>): List<JurnalDetailEntity>

    /** Live lines of the live journals dated in the period (bounds as in [JurnalHeadDao]). */
    @Query(
        "SELECT d.* FROM JurnalDetail d JOIN JurnalHead h ON h.id = d.headId " +
            "WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.tanggal >= :dari " +
            "AND substr(h.tanggal, 1, length(:sampai)) <= :sampai ORDER BY h.tanggal, h.noTrx, d.idx"
    )
    /**
     * An empty sampai has length 0, so the test compares two empty strings and the period stays
     * open at its end.
     */
    suspend fun selectPeriode(dari: String, sampai: String): List<JurnalDetailEntity>

    /**
     * Covers live and voided lines; null only when the table is empty.
     */
    @Query("SELECT MAX(rowVersion) FROM JurnalDetail")
    suspend fun getMaxRowVersion(): Long?

    @Query("UPDATE JurnalDetail SET isDeleted = 1, rowVersion = :versi WHERE headId = :headId AND isDeleted = 0")
    suspend fun tombstoneDetailsByHeadId(headId: String, versi: Long)

    /**
     * Restores the lines voided together with their head (same rowVersion as the head); lines
     * dropped by an earlier edit stay voided. Call before the head is restored.
     */
    @Query(
        "UPDATE JurnalDetail SET isDeleted = 0, rowVersion = :versi WHERE headId = :headId AND isDeleted = 1 " +
            "AND rowVersion = (SELECT rowVersion FROM JurnalHead WHERE id = :headId)"
    )
    /**
     * Matching works because a void stamps the head and its lines with the same versi; restoreHead
     * gives the head a new version, after which this subquery matches nothing and the lines stay
     * voided.
     */
    suspend fun restoreDetailsByHeadId(headId: String, versi: Long)

    /** Voids the lines of the auto journals that [JurnalHeadDao.deleteAutoBySourceDate] voids; call it first. */
    @Query(
        "UPDATE JurnalDetail SET isDeleted = 1, rowVersion = :versi WHERE isDeleted = 0 AND headId IN " +
            "(SELECT id FROM JurnalHead WHERE isAuto = 1 AND isDeleted = 0 AND sourceId = 'BATCH_' || :tanggal)"
    )
    /**
     * The subquery picks only heads that are still live, so once deleteAutoBySourceDate has voided
     * them, this update finds nothing.
     */
    suspend fun deleteAutoDetailsBySourceDate(tanggal: String, versi: Long)

    /**
     * Debet and kredit per account of the live lines of live journals dated from [dari] to
     * [sampai], leaving out journals of type [kecualiJenis] (none when it is empty).
     */
    @Query(
        "SELECT 0 AS bulan, d.kodeAkun AS kodeAkun, SUM(d.debet) AS debet, SUM(d.kredit) AS kredit " +
            "FROM JurnalDetail d JOIN JurnalHead h ON h.id = d.headId " +
            "WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.tanggal >= :dari " +
            "AND substr(h.tanggal, 1, length(:sampai)) <= :sampai AND (:kecualiJenis = '' OR h.jenisTrx <> :kecualiJenis) GROUP BY d.kodeAkun"
    )
    /**
     * bulan is the constant 0 so the rows fit MutasiAkun; the column aliases must match its
     * property names for Room to map them.
     */
    suspend fun sumMutasiPerAkun(dari: String, sampai: String, kecualiJenis: String): List<MutasiAkun>

    /** As [sumMutasiPerAkun], per month of the year [tahun] ("yyyy"). */
    @Query(
        "SELECT CAST(substr(h.tanggal, 6, 2) AS INTEGER) AS bulan, d.kodeAkun AS kodeAkun, " +
            "SUM(d.debet) AS debet, SUM(d.kredit) AS kredit " +
            "FROM JurnalDetail d JOIN JurnalHead h ON h.id = d.headId " +
            "WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND substr(h.tanggal, 1, 4) = :tahun " +
            "AND h.jenisTrx <> :kecualiJenis GROUP BY bulan, d.kodeAkun"
    )
    /**
     * Characters 6 and 7 of tanggal are the month, cast to a number, so a month of 03 becomes
     * bulan 3; an account with no lines in a month gets no row for that month.
     */
    suspend fun sumMutasiBulanan(tahun: String, kecualiJenis: String): List<MutasiAkun>
}
