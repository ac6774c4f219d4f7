/*
 * Reads and writes item masters in three shapes: plain Barang rows, rows of the v_Barang view (one
 * per item and location), and back-office rows that total an item's live Stock rows. Filtered
 * queries take up to four words w1 to w4, each of which must appear in the code or the name, with
 * an empty word skipped. Each paged query has a count query that must get the same filter
 * arguments for the totals to agree.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.models.v_BarangModel

/** Kode dan nama satu barang aktif. */
data class KodeNamaBarang(val kode: String, val nama: String?)

/** Baris daftar barang back office: master dengan jumlah stok dan jumlah lokasi stoknya. */
data class BarangBoBaris(
    val id: String,
    val kode: String,
    val nama: String?,
    val jenis: String?,
    val satuan: String?,
    val hpp: Double?,
    val harga: Double?,
    val disc: Double?,
    val status: Int?,
    val stocked: Int?,
    val bkp: Int?,
    val pointEnabled: Int?,
    val tipeProduk: String?,
    val lastHpp: Double?,
    val isDeleted: Int,
    val rowVersion: Long,
    val supplier: String?,
    val stokTotal: Double,
    val jumlahLokasi: Int,
)

/**
 * The LEFT JOIN keeps items without live Stock rows, for which COALESCE gives stokTotal 0 and
 * COUNT(s.id) gives 0 locations; BO_SARING must follow, since its GROUP BY b.id makes the sums per
 * item. Example: live stock of 5 and -2 gives stokTotal 3, jumlahLokasi 2.
 */
private const val BO_KOLOM = "SELECT b.id, b.kode, b.nama, b.jenis, b.satuan, b.hpp, b.harga, b.disc, b.status, " +
    "b.stocked, b.bkp, b.pointEnabled, b.tipeProduk, b.lastHpp, b.isDeleted, b.rowVersion, b.supplier, " +
    "COALESCE(SUM(s.stok), 0) AS stokTotal, COUNT(s.id) AS jumlahLokasi " +
    "FROM Barang b LEFT JOIN Stock s ON s.kode = b.kode AND s.isDeleted = 0 "

/** Saring BO: setiap kata (kosong = lewati) ada di kode atau nama; status aktif/nonaktif; tombstone bila semua = 1. */
private const val BO_SARING = "WHERE (:semua = 1 OR b.isDeleted = 0) " +
    "AND (:w1 = '' OR b.kode LIKE '%' || :w1 || '%' OR b.nama LIKE '%' || :w1 || '%') " +
    "AND (:w2 = '' OR b.kode LIKE '%' || :w2 || '%' OR b.nama LIKE '%' || :w2 || '%') " +
    "AND (:w3 = '' OR b.kode LIKE '%' || :w3 || '%' OR b.nama LIKE '%' || :w3 || '%') " +
    "AND (:w4 = '' OR b.kode LIKE '%' || :w4 || '%' OR b.nama LIKE '%' || :w4 || '%') " +
    "AND (:statusSql = '' OR (:statusSql = 'aktif' AND COALESCE(b.status, 1) = 1) " +
    "OR (:statusSql = 'nonaktif' AND COALESCE(b.status, 1) = 0)) GROUP BY b.id "

/** Saring katalog: setiap kata ada di kode atau nama, tipe produk bila diisi; barang aktif. */
private const val KATALOG_SARING = "WHERE isDeleted = 0 " +
    "AND (:w1 = '' OR kode LIKE '%' || :w1 || '%' OR nama LIKE '%' || :w1 || '%') " +
    "AND (:w2 = '' OR kode LIKE '%' || :w2 || '%' OR nama LIKE '%' || :w2 || '%') " +
    "AND (:w3 = '' OR kode LIKE '%' || :w3 || '%' OR nama LIKE '%' || :w3 || '%') " +
    "AND (:w4 = '' OR kode LIKE '%' || :w4 || '%' OR nama LIKE '%' || :w4 || '%') " +
    "AND (:tipeProduk = '' OR tipeProduk = :tipeProduk) "

/**
 * Reads skip rows with isDeleted = 1 unless the name says TermasukTerhapus or semua is 1;
 * selectEntityById and deleteById ignore the flag.
 */
@Dao
interface BarangDao {
    @Query("SELECT * FROM Barang WHERE isDeleted = 0 ORDER BY nama")
    suspend fun selectAllList(): List<BarangEntity>

    @Query("SELECT * FROM v_Barang WHERE isDeleted = 0 ORDER BY nama, lokasi")
    suspend fun selectAllVBarang(): List<v_BarangModel>

    @Query("SELECT * FROM v_Barang ORDER BY nama, lokasi")
    suspend fun selectAllVBarangTermasukTerhapus(): List<v_BarangModel>

    @Query("SELECT * FROM Barang WHERE kode = :kode AND isDeleted = 0 LIMIT 1")
    suspend fun selectByKode(kode: String): BarangEntity?

    /** Baris view barang aktif di [lokasi], atau baris lokasi "TK", atau baris lain yang ada. */
    @Query(
        "SELECT * FROM v_Barang WHERE kode = :kode AND isDeleted = 0 " +
            "ORDER BY lokasi = :lokasi DESC, lokasi = 'TK' DESC, lokasi LIMIT 1",
    )
    /**
     * The boolean ORDER BY terms sort matches first. Example: with rows at GD and TK, asking for
     * GD gives GD, asking for CB gives TK, and with neither present the smallest location name
     * wins.
     */
    suspend fun selectByKodePreferLokasi(kode: String, lokasi: String): v_BarangModel?

    /** Baris view barang aktif di [lokasi]; barang tanpa baris stok sama sekali juga cocok. */
    @Query(
        "SELECT * FROM v_Barang WHERE kode = :kode AND isDeleted = 0 AND (lokasi = :lokasi OR lokasi IS NULL) " +
            "ORDER BY lokasi IS NULL LIMIT 1",
    )
    /**
     * lokasi IS NULL is 0 for a real row, so the row at lokasi wins over a stock-less one; an item
     * stocked only at other locations gives null.
     */
    suspend fun selectByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel?

    /** Baris view barang [kode] walau terhapus; yang aktif dan lokasi "TK" didahulukan. */
    @Query("SELECT * FROM v_Barang WHERE kode = :kode ORDER BY isDeleted, lokasi = 'TK' DESC, lokasi LIMIT 1")
    suspend fun selectByKodeTermasukTerhapus(kode: String): v_BarangModel?

    @Query("SELECT * FROM Barang WHERE id = :id")
    suspend fun selectEntityById(id: String): BarangEntity?

    @Query("SELECT COUNT(*) FROM Barang WHERE isDeleted = 0")
    suspend fun countAll(): Int

    /**
     * Zero-based page p of size n uses offset p × n; countAll gives the matching total.
     */
    @Query("SELECT * FROM Barang WHERE isDeleted = 0 ORDER BY nama LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long): List<BarangEntity>

    /**
     * One search string, not split into words: 'kopi susu' matches only where that whole run
     * appears in the code or the name.
     */
    @Query(
        "SELECT * FROM Barang WHERE isDeleted = 0 AND (kode LIKE '%' || :query || '%' OR nama LIKE '%' || :query || '%') " +
            "ORDER BY nama LIMIT :limit OFFSET :offset",
    )
    suspend fun selectFilteredPaged(query: String, limit: Long, offset: Long): List<BarangEntity>

    @Query("SELECT COUNT(*) FROM Barang WHERE isDeleted = 0 AND (kode LIKE '%' || :query || '%' OR nama LIKE '%' || :query || '%')")
    suspend fun selectFilteredCount(query: String): Int

    /** Jumlah barang katalog (satu per kode) yang cocok dengan kata cari dan tipe produk. */
    @Query("SELECT COUNT(DISTINCT kode) FROM v_Barang $KATALOG_SARING")
    suspend fun selectVBarangFilteredCount(w1: String, w2: String, w3: String, w4: String, tipeProduk: String): Long

    /** Satu halaman katalog: satu baris per kode dengan stok dijumlah dari semua lokasinya. */
    @Query(
        "SELECT id, kode, nama, jenis, satuan, harga, hpp, lastHpp, disc, status, stocked, bkp, pointEnabled, " +
            "tipeProduk, supplier, beratSatuan, ongkosAngkut, created, updated, userId, rowVersion, isDeleted, " +
            "MIN(lokasi) AS lokasi, SUM(stok) AS stok FROM v_Barang $KATALOG_SARING " +
            "GROUP BY kode ORDER BY nama, kode LIMIT :limit OFFSET :offset",
    )
    /**
     * KATALOG_SARING keeps rows with isDeleted = 0 whatever their status, and tipeProduk '' means
     * any type. Grouping by kode gives one row per item, which is why the count uses
     * COUNT(DISTINCT kode). With MIN as the only min/max aggregate, SQLite takes the other columns
     * from the row holding the smallest lokasi. Example: stok 4 at GD and 6 at TK gives lokasi GD,
     * stok 10.
     */
    suspend fun selectVBarangFilteredPaged(
        w1: String, w2: String, w3: String, w4: String, tipeProduk: String, limit: Long, offset: Long,
    ): List<v_BarangModel>

    /**
     * Null and blank types are left out, so only types set on live items are listed.
     */
    @Query("SELECT DISTINCT tipeProduk FROM Barang WHERE isDeleted = 0 AND tipeProduk IS NOT NULL AND tipeProduk != '' ORDER BY tipeProduk")
    suspend fun selectDistinctTipeProduk(): List<String>

    /**
     * Also drops items with status 0; a null status counts as active.
     */
    @Query("SELECT kode, nama FROM Barang WHERE isDeleted = 0 AND COALESCE(status, 1) = 1")
    suspend fun selectKodeNamaAktif(): List<KodeNamaBarang>

    /** Nilai persediaan: jumlah stok × hpp semua baris stok aktif. */
    @Query("SELECT COALESCE(SUM(stok * hpp), 0) FROM Stock WHERE isDeleted = 0")
    suspend fun sumNilaiStok(): Double

    /** Halaman daftar barang back office, diurutkan [sortKey] naik ([arah] 1) atau turun (-1). */
    @Query(
        BO_KOLOM + BO_SARING +
            "ORDER BY CASE WHEN :arah = 1 THEN CASE :sortKey WHEN 'kode' THEN b.kode WHEN 'supplier' THEN b.supplier " +
            "WHEN 'harga' THEN b.harga WHEN 'stok' THEN COALESCE(SUM(s.stok), 0) WHEN 'status' THEN b.status " +
            "WHEN 'margin' THEN CASE WHEN b.harga > 0 THEN (b.harga - COALESCE(b.hpp, 0)) / b.harga ELSE 0 END " +
            "ELSE b.nama END END ASC, " +
            "CASE WHEN :arah = -1 THEN CASE :sortKey WHEN 'kode' THEN b.kode WHEN 'supplier' THEN b.supplier " +
            "WHEN 'harga' THEN b.harga WHEN 'stok' THEN COALESCE(SUM(s.stok), 0) WHEN 'status' THEN b.status " +
            "WHEN 'margin' THEN CASE WHEN b.harga > 0 THEN (b.harga - COALESCE(b.hpp, 0)) / b.harga ELSE 0 END " +
            "ELSE b.nama END END DESC, b.kode LIMIT :limit OFFSET :offset",
    )
    /**
     * When arah is 1 the DESC term is NULL on every row and the ASC term sorts; when it is -1 the
     * reverse; any other value leaves only b.kode. An unknown sortKey sorts by name. Margin is
     * (harga − hpp) / harga, 0 when harga is not above 0: harga 10000 with hpp 7500 gives 0.25.
     */
    suspend fun selectBarangBoPaged(
        w1: String, w2: String, w3: String, w4: String, statusSql: String, semua: Int,
        sortKey: String, arah: Int, limit: Long, offset: Long,
    ): List<BarangBoBaris>

    /**
     * Counts the grouped rows, one per item, so given the same arguments it matches the pages of
     * selectBarangBoPaged. In BO_SARING, statusSql '' keeps every status, 'aktif' keeps status 1
     * or null, 'nonaktif' keeps status 0, and semua 1 also keeps deleted items.
     * hitungBarangBoHabis adds stokTotal <= 0, so items without stock rows count as out of stock.
     */
    @Query("SELECT COUNT(*) FROM ($BO_KOLOM$BO_SARING)")
    suspend fun hitungBarangBo(w1: String, w2: String, w3: String, w4: String, statusSql: String, semua: Int): Long

    /** Jumlah barang saringan BO yang stok totalnya nol atau kurang. */
    @Query("SELECT COUNT(*) FROM ($BO_KOLOM$BO_SARING) WHERE stokTotal <= 0")
    suspend fun hitungBarangBoHabis(w1: String, w2: String, w3: String, w4: String, statusSql: String, semua: Int): Long

    /** Jumlah baris dokumen aktif (jual, beli, retur, transfer, pecah, opname, pemakaian, produksi) yang memakai [kode]. */
    @Query(
        "SELECT (SELECT COUNT(*) FROM JualDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM BeliDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM ReturJualDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM ReturBeliDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM TransferStockDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM PecahStockDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM StockOpname WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM StockUseDetail WHERE kodeBarang = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM ProductionMaterialUse WHERE kodeBahan = :kode AND isDeleted = 0)" +
            " + (SELECT COUNT(*) FROM ProductionResult WHERE kodeProduk = :kode AND isDeleted = 0)",
    )
    /**
     * Ten scalar subqueries added together, each 0 when nothing matches, so the result is a plain
     * count; production rows match on kodeBahan and kodeProduk, the rest on kodeBarang. Zero means
     * no live document line refers to the item.
     */
    suspend fun hitungTransaksiBarang(kode: String): Int

    /**
     * Removes the row itself instead of setting isDeleted, by id rather than kode, and leaves
     * Stock rows untouched.
     */
    @Query("DELETE FROM Barang WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Inserts the item, or updates the stored row whose primary key matches.
     */
    @Upsert
    suspend fun upsert(barang: BarangEntity)
}
