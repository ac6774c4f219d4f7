/*
 * Queries the chart of accounts for incremental sync, paging and search, and counts the live
 * journal lines, sales, purchases and cash payments that still name an account; all four counts at
 * 0 mean nothing live refers to it.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.AkunEntity

/** Chart of accounts. [termasukTerhapus] is 1 to list deleted accounts too, else 0. */
@Dao
interface AkunDao {
    /**
     * Deleted accounts are included, so removals reach the reader; kodeAkun breaks ties in
     * rowVersion.
     */
    @Query("SELECT * FROM Akun WHERE rowVersion > :lastVersion ORDER BY rowVersion, kodeAkun")
    suspend fun selectAfter(lastVersion: Long): List<AkunEntity>

    /** Every account, deleted ones too. */
    @Query("SELECT * FROM Akun ORDER BY kodeAkun")
    suspend fun selectAllList(): List<AkunEntity>

    /**
     * Same query as selectByKodeAkun; kodeAkun is the key.
     */
    @Query("SELECT * FROM Akun WHERE kodeAkun = :kodeAkun")
    suspend fun selectById(kodeAkun: String): AkunEntity?

    @Query("SELECT * FROM Akun WHERE kodeAkun = :kodeAkun")
    suspend fun selectByKodeAkun(kodeAkun: String): AkunEntity?

    @Upsert
    suspend fun upsert(akun: AkunEntity)

    /**
     * termasukTerhapus 0 keeps rows with isDeleted = 0, and 1 keeps all. Example: limit 20, offset
     * 40 returns the third page of 20.
     */
    @Query("SELECT * FROM Akun WHERE (:termasukTerhapus = 1 OR isDeleted = 0) ORDER BY kodeAkun LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long, termasukTerhapus: Int): List<AkunEntity>

    @Query("SELECT COUNT(*) FROM Akun WHERE (:termasukTerhapus = 1 OR isDeleted = 0)")
    suspend fun selectCount(termasukTerhapus: Int): Int

    /** Accounts whose code or name contains [q]. */
    @Query("SELECT * FROM Akun WHERE " + AKUN_CARI + " ORDER BY kodeAkun LIMIT :limit OFFSET :offset")
    suspend fun selectFilteredPaged(q: String, limit: Long, offset: Long, termasukTerhapus: Int): List<AkunEntity>

    /**
     * Give it the same q and termasukTerhapus as selectFilteredPaged so the total fits the pages.
     */
    @Query("SELECT COUNT(*) FROM Akun WHERE " + AKUN_CARI)
    suspend fun countFiltered(q: String, termasukTerhapus: Int): Int

    /** Live lines of live journals on the account. */
    @Query(
        "SELECT COUNT(*) FROM JurnalDetail d JOIN JurnalHead h ON h.id = d.headId " +
            "WHERE d.kodeAkun = :kodeAkun AND d.isDeleted = 0 AND h.isDeleted = 0"
    )
    /**
     * The bank and kodeAkun tests below match 'kode' exactly or 'kode - ' followed by anything:
     * for 1101, '1101 - Kas' counts but '11010' does not.
     */
    suspend fun countJurnalHidup(kodeAkun: String): Int

    /** Live sales paid through the account (bank "kode" or "kode - nama"). */
    @Query("SELECT COUNT(*) FROM JualHead WHERE isDeleted = 0 AND (bank = :kodeAkun OR bank LIKE :kodeAkun || ' - %')")
    suspend fun countJualHidup(kodeAkun: String): Int

    /** Live purchases paid through the account (bank "kode" or "kode - nama"). */
    @Query("SELECT COUNT(*) FROM BeliHead WHERE isDeleted = 0 AND (bank = :kodeAkun OR bank LIKE :kodeAkun || ' - %')")
    suspend fun countBeliHidup(kodeAkun: String): Int

    /** Live cash payments booked to the account ("kode" or "kode - nama"). */
    @Query("SELECT COUNT(*) FROM KasKeluar WHERE isDeleted = 0 AND (kodeAkun = :kodeAkun OR kodeAkun LIKE :kodeAkun || ' - %')")
    suspend fun countKasKeluarHidup(kodeAkun: String): Int
}

/**
 * Shared by the filtered page and count queries. q is wrapped in % for LIKE, which SQLite matches
 * case-insensitively for ASCII letters, and an empty q matches every row.
 */
private const val AKUN_CARI =
    "(:termasukTerhapus = 1 OR isDeleted = 0) AND (kodeAkun LIKE '%' || :q || '%' OR nama LIKE '%' || :q || '%')"
