/*
 * Room queries over sales: JualHead notas and their JualDetail lines, joined on noTrx. Beyond
 * lookups and upserts, it serves paged searches (each paired with a count that must keep the same
 * WHERE), pending notas, open receivables, next-number lookups, dashboard totals, customer point
 * and receivable balances, and per-day and per-product reports. Almost every read skips rows
 * flagged isDeleted, and in joins this applies to both the nota and the line. The small data
 * classes are the shapes Room fills from aggregate queries, so their property names must match the
 * SELECT aliases.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity

/** Ringkasan penjualan aktif untuk dasbor. */
data class AgregatJualRow(
    val totalSales: Double,
    val countSales: Long,
    val diskon: Double,
    val charge: Double,
    val subTotal: Double,
    val nonTunai: Double,
    val sisa: Double,
)

/** Mutasi point seluruh nota aktif satu pelanggan (didapat − dipakai). */
data class PointLedgerRow(val customer: String, val totalPoin: Double)

/** Tanggal nota aktif terakhir yang menjual [kodeBarang]. */
data class TerakhirJualRow(val kodeBarang: String, val terakhir: String?)

/** Penjualan satu hari (`yyyy-MM-dd`): jumlah subtotal dan HPP baris aktif. */
data class PenjualanPerTanggalRow(val tanggal: String, val totalSubTotal: Double, val totalHpp: Double)

/** Banyak nota aktif satu hari (`yyyy-MM-dd`). */
data class NotaPerTanggalRow(val tanggal: String, val jumlahNota: Long)

/** Barang terjual dalam periode: qty dan nilai (subtotal) yang dijumlah. */
data class ProdukTerjualRow(val kodeBarang: String, val namaBarang: String?, val totalQty: Double, val totalNilai: Double)

/**
 * Nota penjualan. Batas tanggal `sampai` boleh tanpa jam: dibandingkan sepanjang panjangnya,
 * jadi "2024-01-31" mencakup seluruh hari itu. Batas null = terbuka. Nota pending bernomor `P-…`.
 */
@Dao
interface JualDao {
    /**
     * Primary-key lookup that returns the nota whatever its isDeleted flag.
     */
    @Query("SELECT * FROM JualHead WHERE id = :id")
    suspend fun selectHeadById(id: String): JualHeadEntity?

    @Query("SELECT * FROM JualHead WHERE noTrx = :noTrx ORDER BY isDeleted LIMIT 1")
    suspend fun selectHeadByNoTrx(noTrx: String): JualHeadEntity?

    @Query("SELECT * FROM JualHead WHERE id IN (:ids)")
    suspend fun selectHeadsByIds(ids: List<String>): List<JualHeadEntity>

    /**
     * Every nota, deleted ones included, newest first, as a one-shot list.
     */
    @Query("SELECT * FROM JualHead ORDER BY tanggal DESC")
    suspend fun selectAllHeadList(): List<JualHeadEntity>

    /**
     * Same rows as selectAllHeadList, but as a Flow that Room re-emits whenever JualHead changes.
     */
    @Query("SELECT * FROM JualHead ORDER BY tanggal DESC")
    fun selectAllHeads(): Flow<List<JualHeadEntity>>

    /**
     * Only ids, deleted notas included.
     */
    @Query("SELECT id FROM JualHead")
    suspend fun selectAllHeadIds(): List<String>

    @Query("SELECT COUNT(*) FROM JualHead WHERE isDeleted = 0")
    suspend fun countHeadAktif(): Long

    /** Nota aktif dengan tanggal dalam [dari]..[sampai]. */
    @Query(
        """SELECT * FROM JualHead WHERE isDeleted = 0 AND tanggal >= :dari
        AND substr(tanggal, 1, length(:sampai)) <= :sampai ORDER BY tanggal"""
    )
    /**
     * dari compares the whole text, so a bare date admits timed entries on that day. Unlike the
     * paged search, both bounds are required here, and results come oldest first.
     */
    suspend fun selectHeadsByPeriod(dari: String, sampai: String): List<JualHeadEntity>

    /** Semua nota (termasuk void) yang cocok dengan [search] pada nomor atau pelanggan. */
    @Query(
        """SELECT * FROM JualHead
        WHERE (noTrx LIKE '%' || :search || '%' OR IFNULL(customer, '') LIKE '%' || :search || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :search || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * search matches noTrx, customer or namaCustomer, with null fields read as empty. Results are
     * newest first, with noTrx descending as a tie-breaker, so paging stays stable when timestamps
     * repeat.
     */
    suspend fun selectHeadPaged(search: String, dari: String?, sampai: String?, limit: Long, offset: Long): List<JualHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM JualHead
        WHERE (noTrx LIKE '%' || :search || '%' OR IFNULL(customer, '') LIKE '%' || :search || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :search || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)"""
    )
    /**
     * The same WHERE as selectHeadPaged, giving the total to split into pages.
     */
    suspend fun countHeadFiltered(search: String, dari: String?, sampai: String?): Long

    /** Nota yang cocok dengan [search]; nota void hanya bila [includeVoid]. */
    @Query(
        """SELECT * FROM JualHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(customer, '') LIKE '%' || :search || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :search || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * With includeVoid true, this returns the same rows as selectHeadPaged; with false, only notas
     * not flagged isDeleted.
     */
    suspend fun selectHeadPagedVoid(
        search: String, dari: String?, sampai: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<JualHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM JualHead
        WHERE (:includeVoid OR isDeleted = 0)
          AND (noTrx LIKE '%' || :search || '%' OR IFNULL(customer, '') LIKE '%' || :search || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :search || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)"""
    )
    /**
     * Mirrors the WHERE of selectHeadPagedVoid; change both together.
     */
    suspend fun countHeadFilteredVoid(search: String, dari: String?, sampai: String?, includeVoid: Boolean): Long

    /** Nota pending aktif yang cocok dengan [q]. */
    @Query(
        """SELECT * FROM JualHead WHERE noTrx LIKE 'P-%' AND isDeleted = 0
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaCustomer, '') LIKE '%' || :q || '%')
        ORDER BY tanggal DESC"""
    )
    /**
     * Pending notas are recognised only by the P- prefix. An empty q lists them all, newest first
     * and unpaged.
     */
    suspend fun selectPendingHeadsList(q: String): List<JualHeadEntity>

    /**
     * The P- pattern means a non-pending noTrx returns no lines, even when lines exist.
     */
    @Query("SELECT * FROM JualDetail WHERE noTrx = :noTrx AND noTrx LIKE 'P-%' AND isDeleted = 0 ORDER BY idx")
    suspend fun selectPendingDetailsByNoTrx(noTrx: String): List<JualDetailEntity>

    /** Nota aktif yang masih berpiutang (sisa > 0), jatuh tempo terdekat dulu. */
    @Query(
        """SELECT * FROM JualHead
        WHERE isDeleted = 0 AND COALESCE(sisaFaktur, sisa, 0) > 0.005
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(customer, '') LIKE '%' || :q || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :q || '%')
        ORDER BY IFNULL(jTempo, tanggal), noTrx LIMIT :limit OFFSET :offset"""
    )
    /**
     * The balance is sisaFaktur when set, else sisa, else 0. Anything at or below 0.005 counts as
     * settled, so a rounding leftover of 0.004 is dropped. Notas without jTempo are ordered by
     * tanggal instead.
     */
    suspend fun selectPiutangPaged(q: String, limit: Long, offset: Long): List<JualHeadEntity>

    @Query(
        """SELECT COUNT(*) FROM JualHead
        WHERE isDeleted = 0 AND COALESCE(sisaFaktur, sisa, 0) > 0.005
          AND (noTrx LIKE '%' || :q || '%' OR IFNULL(customer, '') LIKE '%' || :q || '%'
            OR IFNULL(namaCustomer, '') LIKE '%' || :q || '%')"""
    )
    /**
     * Same WHERE as selectPiutangPaged, for the page total.
     */
    suspend fun hitungPiutang(q: String): Long

    /**
     * Deleted notas are included. Text order needs equal-width numbers: X0009 sorts below X0010.
     */
    @Query("SELECT MAX(noTrx) FROM JualHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Penjualan aktif; [allFlag] 1 = semua tanggal, 0 = hanya [dari]..[sampai]. */
    @Query(
        """SELECT IFNULL(SUM(total), 0) AS totalSales, COUNT(*) AS countSales,
            IFNULL(SUM(IFNULL(discount, 0) + IFNULL(discAkhir, 0)), 0) AS diskon,
            IFNULL(SUM(IFNULL(charge, 0)), 0) AS charge,
            IFNULL(SUM(total + IFNULL(discount, 0) + IFNULL(discAkhir, 0) - IFNULL(charge, 0)), 0) AS subTotal,
            IFNULL(SUM(IFNULL(nonTunai, 0)), 0) AS nonTunai,
            IFNULL(SUM(COALESCE(sisaFaktur, sisa, 0)), 0) AS sisa
        FROM JualHead WHERE isDeleted = 0
          AND (:allFlag = 1 OR (tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai))"""
    )
    /**
     * subTotal adds discounts back and removes charge: total 90000, discount 5000, discAkhir 5000
     * and charge 2000 give 98000. Each sum is wrapped in IFNULL, so an empty range yields zeros
     * and countSales 0, which fits the non-null AgregatJualRow fields. With allFlag 1, dari and
     * sampai are ignored.
     */
    suspend fun agregatJual(allFlag: Int, dari: String, sampai: String): AgregatJualRow

    /** HPP baris aktif dari nota aktif; [allFlag] seperti [agregatJual]. */
    @Query(
        """SELECT IFNULL(SUM(IFNULL(d.subHpp, IFNULL(d.hpp, 0) * IFNULL(d.qty, 0))), 0)
        FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0
          AND (:allFlag = 1 OR (h.tanggal >= :dari AND substr(h.tanggal, 1, length(:sampai)) <= :sampai))"""
    )
    /**
     * A line's subHpp is used when set, else hpp times qty with nulls as 0, so hpp 1200 and qty 3
     * give 3600. The result is 0 rather than null when nothing matches.
     */
    suspend fun sumHppJual(allFlag: Int, dari: String, sampai: String): Double

    @Query(
        """SELECT customer, SUM(IFNULL(pointGet, 0) - IFNULL(pointPay, 0)) AS totalPoin FROM JualHead
        WHERE isDeleted = 0 AND IFNULL(customer, '') <> '' GROUP BY customer"""
    )
    /**
     * pointGet and pointPay are read with nulls as 0. Notas with a null or empty customer are left
     * out, giving one row per customer code.
     */
    suspend fun selectPointLedgerPerCustomer(): List<PointLedgerRow>

    @Query(
        """SELECT IFNULL(SUM(IFNULL(pointGet, 0) - IFNULL(pointPay, 0)), 0) FROM JualHead
        WHERE customer = :customer AND isDeleted = 0"""
    )
    /**
     * The same net as one PointLedgerRow, for a single customer; 0 when that customer has no
     * active nota.
     */
    suspend fun sumPointLedgerByCustomer(customer: String): Double

    /** Sisa piutang seluruh nota aktif pelanggan. */
    @Query("SELECT IFNULL(SUM(COALESCE(sisaFaktur, sisa, 0)), 0) FROM JualHead WHERE customer = :customer AND isDeleted = 0")
    suspend fun sumSisaPiutangByCustomer(customer: String): Double

    /** Penerimaan piutang aktif pelanggan yang tidak menunjuk nota. */
    @Query(
        """SELECT IFNULL(SUM(IFNULL(bayar, 0)), 0) FROM Piutang
        WHERE customer = :customer AND isDeleted = 0 AND IFNULL(jualId, '') = ''"""
    )
    /**
     * Null and empty jualId are treated alike, and the result is 0, not null, when nothing
     * matches.
     */
    suspend fun sumBayarNonNotaByCustomer(customer: String): Double

    /** Retur jual aktif pelanggan yang memotong piutang (metode "potong…") tanpa menunjuk nota. */
    @Query(
        """SELECT IFNULL(SUM(COALESCE(nominalPotong, nominal, 0)), 0) FROM ReturJualHead
        WHERE customer = :customer AND isDeleted = 0 AND IFNULL(noFakturPotong, '') = ''
          AND LOWER(IFNULL(metodeBayar, '')) LIKE '%potong%'"""
    )
    /**
     * The amount is nominalPotong when set, else nominal. metodeBayar is lowercased and searched
     * for potong anywhere, so any casing qualifies. An empty noFakturPotong counts the same as a
     * null one.
     */
    suspend fun sumReturNonNotaByCustomer(customer: String): Double

    @Query(
        """SELECT d.kodeBarang AS kodeBarang, MAX(IFNULL(d.tanggal, h.tanggal)) AS terakhir
        FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL GROUP BY d.kodeBarang"""
    )
    /**
     * The line's own tanggal is used when present, else the nota's, and dates compare as text.
     * Lines without kodeBarang are skipped.
     */
    suspend fun selectTerakhirJualPerKode(): List<TerakhirJualRow>

    @Query(
        """SELECT substr(h.tanggal, 1, 10) AS tanggal, IFNULL(SUM(IFNULL(d.subTotal, 0)), 0) AS totalSubTotal,
            IFNULL(SUM(IFNULL(d.subHpp, IFNULL(d.hpp, 0) * IFNULL(d.qty, 0))), 0) AS totalHpp
        FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.tanggal >= :dari
          AND substr(h.tanggal, 1, length(:sampai)) <= :sampai
        GROUP BY substr(h.tanggal, 1, 10) ORDER BY 1"""
    )
    /**
     * One row per day, from the first 10 characters of the nota tanggal, oldest first. totalHpp
     * uses the same subHpp-or-hpp-times-qty rule as sumHppJual. Days without active lines get no
     * row rather than a zero row.
     */
    suspend fun selectPenjualanPerTanggal(dari: String, sampai: String): List<PenjualanPerTanggalRow>

    @Query(
        """SELECT substr(tanggal, 1, 10) AS tanggal, COUNT(*) AS jumlahNota FROM JualHead
        WHERE isDeleted = 0 AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai
        GROUP BY substr(tanggal, 1, 10) ORDER BY 1"""
    )
    /**
     * Days without notas are absent, so a continuous day series needs the gaps filled.
     */
    suspend fun selectNotaPerTanggal(dari: String, sampai: String): List<NotaPerTanggalRow>

    /** [limit] barang dengan nilai jual terbesar dalam periode. */
    @Query(
        """SELECT d.kodeBarang AS kodeBarang, MAX(d.namaBarang) AS namaBarang,
            IFNULL(SUM(IFNULL(d.qty, 0)), 0) AS totalQty, IFNULL(SUM(IFNULL(d.subTotal, 0)), 0) AS totalNilai
        FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang IS NOT NULL AND h.tanggal >= :dari
          AND substr(h.tanggal, 1, length(:sampai)) <= :sampai
        GROUP BY d.kodeBarang ORDER BY totalNilai DESC LIMIT :limit"""
    )
    /**
     * MAX(namaBarang) picks one name when lines of the same kodeBarang differ.
     */
    suspend fun selectTopProductsByValue(dari: String, sampai: String, limit: Int): List<ProdukTerjualRow>

    /**
     * Every line of every nota, deleted ones included, grouped by noTrx in idx order.
     */
    @Query("SELECT * FROM JualDetail ORDER BY noTrx, idx")
    suspend fun selectAllDetails(): List<JualDetailEntity>

    /** Baris aktif satu nota. */
    @Query("SELECT * FROM JualDetail WHERE noTrx = :noTrx AND isDeleted = 0 ORDER BY idx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<JualDetailEntity>

    /** Semua baris satu nota, termasuk yang terhapus. */
    @Query("SELECT * FROM JualDetail WHERE noTrx = :noTrx ORDER BY idx")
    suspend fun selectDetailsByNoTrxTermasukTombstone(noTrx: String): List<JualDetailEntity>

    /**
     * The head is not joined, so only the lines' own isDeleted flag is checked.
     */
    @Query("SELECT * FROM JualDetail WHERE noTrx IN (:noTrxList) AND isDeleted = 0 ORDER BY noTrx, idx")
    suspend fun selectDetailsByNoTrxList(noTrxList: List<String>): List<JualDetailEntity>

    /** Baris aktif dari nota aktif yang bertanggal dalam [dari]..[sampai]. */
    @Query(
        """SELECT d.* FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.tanggal >= :dari
          AND substr(h.tanggal, 1, length(:sampai)) <= :sampai
        ORDER BY h.tanggal, d.noTrx, d.idx"""
    )
    /**
     * Filters by the nota's tanggal only, unlike selectDetailsByTanggalRange, which prefers the
     * line's own date.
     */
    suspend fun selectDetailsByPeriod(dari: String, sampai: String): List<JualDetailEntity>

    /** Baris aktif dari nota aktif dengan tanggal (baris, atau nota) dalam [dari]..[sampai]. */
    @Query(
        """SELECT d.* FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND IFNULL(d.tanggal, h.tanggal) >= :dari
          AND substr(IFNULL(d.tanggal, h.tanggal), 1, length(:sampai)) <= :sampai
        ORDER BY IFNULL(d.tanggal, h.tanggal), d.noTrx, d.idx"""
    )
    /**
     * A line dated differently from its nota is placed by its own date, so it can fall outside a
     * range that holds its nota.
     */
    suspend fun selectDetailsByTanggalRange(dari: String, sampai: String): List<JualDetailEntity>

    /** Baris aktif satu barang dari nota aktif dalam periode, di [lokasi] (semua lokasi bila null). */
    @Query(
        """SELECT d.* FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND d.kodeBarang = :kodeBarang
          AND IFNULL(d.tanggal, h.tanggal) >= :dari
          AND substr(IFNULL(d.tanggal, h.tanggal), 1, length(:sampai)) <= :sampai
          AND (:lokasi IS NULL OR d.lokasi = :lokasi)
        ORDER BY IFNULL(d.tanggal, h.tanggal), d.noTrx, d.idx"""
    )
    /**
     * A null lokasi keeps every location. A non-null lokasi drops lines whose lokasi is null,
     * since the equality is never true for them.
     */
    suspend fun selectDetailsByBarangAndPeriode(
        kodeBarang: String, dari: String, sampai: String, lokasi: String?,
    ): List<JualDetailEntity>

    /**
     * Lines are not written here; they go through upsertDetails.
     */
    @Upsert
    suspend fun upsertHead(head: JualHeadEntity)

    @Upsert
    suspend fun upsertDetails(details: List<JualDetailEntity>)
}
