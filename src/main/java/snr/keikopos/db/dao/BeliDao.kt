/*
 * Room access to purchase notes: head rows in BeliHead and their lines in BeliDetail, linked by
 * noTrx, plus sums over Hutang and ReturBeliHead that make up a supplier's debt. Paged lists come
 * in pairs, a SELECT with LIMIT/OFFSET and a COUNT with the same WHERE clause, and the two must be
 * edited together so that page totals match. Dates are compared as strings, so bounds must use the
 * same text format as tanggal.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity

/**
 * Nota pembelian. Batas tanggal `sampai` boleh tanpa jam: dibandingkan sepanjang panjangnya,
 * jadi "2024-01-31" mencakup seluruh hari itu. Batas null = terbuka.
 */
@Dao
interface BeliDao {
    /**
     * Reads by id with no isDeleted filter, so a void note is returned too.
     */
    @Query("SELECT * FROM BeliHead WHERE id = :id")
    suspend fun selectHeadById(id: String): BeliHeadEntity?

    @Query("SELECT * FROM BeliHead WHERE noTrx = :noTrx ORDER BY isDeleted LIMIT 1")
    suspend fun selectHeadByNoTrx(noTrx: String): BeliHeadEntity?

    @Query("SELECT * FROM BeliHead WHERE id IN (:ids)")
    suspend fun selectHeadsByIds(ids: List<String>): List<BeliHeadEntity>

    /**
     * Returns every head once, including void ones. The Flow version below emits again whenever
     * Room sees the table change.
     */
    @Query("SELECT * FROM BeliHead ORDER BY tanggal DESC")
    suspend fun selectAllHeadList(): List<BeliHeadEntity>

    @Query("SELECT * FROM BeliHead ORDER BY tanggal DESC")
    fun selectAllHeads(): Flow<List<BeliHeadEntity>>

    /**
     * Returns the ids of all heads, void ones included.
     */
    @Query("SELECT id FROM BeliHead")
    suspend fun selectAllHeadIds(): List<String>

    /**
     * Counts only live notes.
     */
    @Query("SELECT COUNT(*) FROM BeliHead WHERE isDeleted = 0")
    suspend fun countHeadAktif(): Long

    /** Nota aktif dengan tanggal dalam [dari]..[sampai]. */
    @Query(
        """SELECT * FROM BeliHead WHERE isDeleted = 0 AND tanggal >= :dari
        AND substr(tanggal, 1, length(:sampai)) <= :sampai ORDER BY tanggal"""
    )
    /**
     * A sampai of 10 characters is compared with only the first 10 characters of tanggal, so a
     * note with a time on the last day still matches.
     */
    suspend fun selectHeadsByPeriod(dari: String, sampai: String): List<BeliHeadEntity>

    /** Semua nota (termasuk void) yang cocok dengan [search] pada nomor atau supplier. */
    @Query(
        """SELECT * FROM BeliHead
        WHERE (noTrx LIKE '%' || :search || '%' OR IFNULL(supplier, '') LIKE '%' || :search || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :search || '%')
          AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * Void notes are included. An empty search matches every note with a non-null noTrx, and
     * IFNULL stops a null supplier from hiding a row that matches on another field.
     */
    suspend fun selectHeadPaged(search: String, dari: String, sampai: String, limit: Long, offset: Long): List<BeliHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM BeliHead
        WHERE (noTrx LIKE '%' || :search || '%' OR IFNULL(supplier, '') LIKE '%' || :search || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :search || '%')
          AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai"""
    )
    /**
     * Must keep the same WHERE clause as selectHeadPaged so that the total fits the pages.
     */
    suspend fun countHeadFiltered(search: String, dari: String, sampai: String): Long

    /** Nota yang cocok dengan [search]; nota void hanya bila [includeVoid]. */
    @Query(
        """SELECT * FROM BeliHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(supplier, '') LIKE '%' || :search || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :search || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * includeVoid is bound as 1 or 0, so true switches off the isDeleted filter. A null dari or
     * sampai leaves that side of the range open.
     */
    suspend fun selectHeadPagedVoid(
        search: String, dari: String?, sampai: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<BeliHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM BeliHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(supplier, '') LIKE '%' || :search || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :search || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)"""
    )
    /**
     * Must keep the same WHERE clause as selectHeadPagedVoid.
     */
    suspend fun countHeadFilteredVoid(search: String, dari: String?, sampai: String?, includeVoid: Boolean): Long

    /** Riwayat nota back office: [q] null = tanpa saringan teks. */
    @Query(
        """SELECT * FROM BeliHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (:dariBatas IS NULL OR tanggal >= :dariBatas)
          AND (:sampaiBatas IS NULL OR tanggal <= :sampaiBatas)
          AND (:q IS NULL OR noTrx LIKE '%' || :q || '%' OR IFNULL(namaSupplier, '') LIKE '%' || :q || '%'
            OR IFNULL(supplier, '') LIKE '%' || :q || '%' OR IFNULL(noDo, '') LIKE '%' || :q || '%')
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * Unlike the period queries above, sampaiBatas is compared in full. A date-only bound
     * therefore leaves out notes from that day whose tanggal carries a time. The text search here
     * also covers noDo.
     */
    suspend fun selectRiwayatHeadsHalaman(
        includeVoid: Boolean, dariBatas: String?, sampaiBatas: String?, q: String?, limit: Int, offset: Int,
    ): List<BeliHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM BeliHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (:dariBatas IS NULL OR tanggal >= :dariBatas)
          AND (:sampaiBatas IS NULL OR tanggal <= :sampaiBatas)
          AND (:q IS NULL OR noTrx LIKE '%' || :q || '%' OR IFNULL(namaSupplier, '') LIKE '%' || :q || '%'
            OR IFNULL(supplier, '') LIKE '%' || :q || '%' OR IFNULL(noDo, '') LIKE '%' || :q || '%')"""
    )
    /**
     * Must keep the same WHERE clause as selectRiwayatHeadsHalaman.
     */
    suspend fun countRiwayatHeads(includeVoid: Boolean, dariBatas: String?, sampaiBatas: String?, q: String?): Int

    /** Nota aktif yang masih berhutang (sisa > 0), jatuh tempo terdekat dulu. */
    @Query(
        """SELECT * FROM BeliHead
        WHERE isDeleted = 0 AND COALESCE(sisaFaktur, sisa, 0) > 0.005
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(supplier, '') LIKE '%' || :q || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :q || '%')
        ORDER BY IFNULL(jTempo, tanggal), noTrx LIMIT :limit OFFSET :offset"""
    )
    /**
     * The outstanding amount is sisaFaktur, else sisa, else 0. Amounts of 0.005 or less count as
     * paid. Notes without jTempo sort by their tanggal, and noTrx breaks ties.
     */
    suspend fun selectHutangPaged(q: String, limit: Long, offset: Long): List<BeliHeadEntity>

    /**
     * An overload that takes an Int limit and widens it to Long.
     */
    suspend fun selectHutangPaged(q: String, limit: Int, offset: Long) = selectHutangPaged(q, limit.toLong(), offset)

    @Query(
        """SELECT COUNT(*) FROM BeliHead
        WHERE isDeleted = 0 AND COALESCE(sisaFaktur, sisa, 0) > 0.005
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(supplier, '') LIKE '%' || :q || '%'
            OR IFNULL(namaSupplier, '') LIKE '%' || :q || '%')"""
    )
    /**
     * Must keep the same WHERE clause as selectHutangPaged.
     */
    suspend fun hitungHutang(q: String): Long

    /**
     * A count above zero shows that a live note already uses this noDo.
     */
    @Query("SELECT COUNT(*) FROM BeliHead WHERE noDo = :noDo AND isDeleted = 0")
    suspend fun countByNoDo(noDo: String): Int

    /**
     * Returns the highest noTrx by string order among those starting with prefix, void notes
     * included, or null when there are none. String order matches numeric order only when suffixes
     * have equal width; for example, P9 sorts above P10.
     */
    @Query("SELECT MAX(noTrx) FROM BeliHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Sisa hutang seluruh nota aktif supplier. */
    @Query("SELECT IFNULL(SUM(COALESCE(sisaFaktur, sisa, 0)), 0) FROM BeliHead WHERE supplier = :supplier AND isDeleted = 0")
    suspend fun sumSisaHutangBySupplier(supplier: String): Double

    /** Pembayaran hutang aktif supplier yang tidak menunjuk nota. */
    @Query(
        """SELECT IFNULL(SUM(IFNULL(bayar, 0)), 0) FROM Hutang
        WHERE supplier = :supplier AND isDeleted = 0 AND IFNULL(beliId, '') = ''"""
    )
    /**
     * Only payments whose beliId is null or empty are summed, so payments tied to a note are
     * excluded.
     */
    suspend fun sumBayarNonNotaBySupplier(supplier: String): Double

    /** Retur beli aktif supplier yang memotong hutang tanpa menunjuk nota. */
    @Query(
        """SELECT IFNULL(SUM(COALESCE(nominalPotong, total, 0)), 0) FROM ReturBeliHead
        WHERE supplier = :supplier AND isDeleted = 0 AND IFNULL(noFakturPotong, '') = ''
          AND LOWER(TRIM(IFNULL(metodeBayar, ''))) IN ('potong_nota', 'potong nota', 'kredit')"""
    )
    /**
     * Uses nominalPotong, else total. metodeBayar is trimmed and lower-cased before it is matched,
     * so a value such as " Potong Nota " is counted.
     */
    suspend fun sumReturNonNotaBySupplier(supplier: String): Double

    /**
     * Returns every line of every note, deleted lines included, grouped by noTrx in idx order.
     */
    @Query("SELECT * FROM BeliDetail ORDER BY noTrx, idx")
    suspend fun selectAllDetails(): List<BeliDetailEntity>

    /** Semua baris satu nota, termasuk yang terhapus. */
    @Query("SELECT * FROM BeliDetail WHERE noTrx = :noTrx ORDER BY idx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<BeliDetailEntity>

    /**
     * Returns the live lines of one note in idx order.
     */
    @Query("SELECT * FROM BeliDetail WHERE noTrx = :noTrx AND isDeleted = 0 ORDER BY idx")
    suspend fun selectDetailsByNoTrxAktif(noTrx: String): List<BeliDetailEntity>

    /**
     * Returns the lines of several notes, deleted ones included; an empty list returns no rows.
     */
    @Query("SELECT * FROM BeliDetail WHERE noTrx IN (:noTrxList) ORDER BY noTrx, idx")
    suspend fun selectDetailsByNoTrxList(noTrxList: List<String>): List<BeliDetailEntity>

    /** Baris aktif dari nota aktif dengan tanggal (baris, atau nota) dalam [dari]..[sampai]. */
    @Query(
        """SELECT d.* FROM BeliDetail d JOIN BeliHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND IFNULL(d.tanggal, h.tanggal) >= :dari
          AND substr(IFNULL(d.tanggal, h.tanggal), 1, length(:sampai)) <= :sampai
        ORDER BY IFNULL(d.tanggal, h.tanggal), d.noTrx, d.idx"""
    )
    /**
     * A line's own tanggal overrides the head's when it is set, both for the range test and for
     * ordering.
     */
    suspend fun selectDetailsByTanggalRange(dari: String, sampai: String): List<BeliDetailEntity>

    @Upsert
    suspend fun upsertHead(head: BeliHeadEntity)

    /**
     * Upserts lines by primary key only. Stored lines of the note that are missing from the list
     * stay as they are.
     */
    @Upsert
    suspend fun upsertDetails(details: List<BeliDetailEntity>)
}
