package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.StockOpnameEntity

@Dao
interface StockOpnameDao {
    @Query("SELECT * FROM StockOpname WHERE id = :id")
    suspend fun selectById(id: String): StockOpnameEntity?

    @Query("SELECT * FROM StockOpname WHERE id IN (:ids)")
    suspend fun selectByIds(ids: List<String>): List<StockOpnameEntity>

    /** Opname yang cocok dengan kata kunci dan rentang tanggal; yang terhapus hanya bila [includeVoid]. */
    @Query(
        """SELECT * FROM StockOpname
        WHERE (noTrx LIKE '%' || :keyword || '%' OR kodeBarang LIKE '%' || :keyword || '%'
            OR IFNULL(namaBarang, '') LIKE '%' || :keyword || '%')
          AND (:dari IS NULL OR tanggal >= :dari)
          AND (:sampai IS NULL OR substr(tanggal, 1, length(:sampai)) <= :sampai)
          AND (:includeVoid OR isDeleted = 0)
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    suspend fun selectPaged(
        keyword: String, dari: String?, sampai: String?, includeVoid: Boolean, limit: Long, offset: Long,
    ): List<StockOpnameEntity>

    /** Jumlah opname seperti [selectPaged]; [adjustmentOnly] hanya menghitung yang selisihnya tidak nol. */
    @Query(
        """SELECT COUNT(*) FROM StockOpname
        WHERE (noTrx LIKE '%' || :keyword || '%' OR kodeBarang LIKE '%' || :keyword || '%'
            OR IFNULL(namaBarang, '') LIKE '%' || :keyword || '%')
          AND (:tglDari IS NULL OR tanggal >= :tglDari)
          AND (:tglSampai IS NULL OR substr(tanggal, 1, length(:tglSampai)) <= :tglSampai)
          AND (:includeVoid OR isDeleted = 0)
          AND (NOT :adjustmentOnly OR IFNULL(selisih, 0) <> 0)"""
    )
    suspend fun countFiltered(
        keyword: String, tglDari: String?, tglSampai: String?, includeVoid: Boolean = false, adjustmentOnly: Boolean = false,
    ): Long

    @Query("SELECT MAX(noTrx) FROM StockOpname WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?

    /** Opname aktif barang yang sama di lokasi yang sama dalam rentang waktu, selain [kecualiId]. */
    @Query(
        """SELECT * FROM StockOpname
        WHERE kodeBarang = :kodeBarang AND IFNULL(lokasi, 'TK') = :lokasi AND isDeleted = 0
          AND tanggal BETWEEN :dari AND :sampai AND id <> :kecualiId
        ORDER BY tanggal DESC"""
    )
    suspend fun selectHariSama(
        kodeBarang: String, lokasi: String, dari: String, sampai: String, kecualiId: String,
    ): List<StockOpnameEntity>

    /**
     * Jumlah selisih opname aktif yang bukan draft per barang dalam periode, di [lokasi] atau semua
     * lokasi bila null; tanpa selisih tersimpan dipakai sekarang - sebelum, seperti gerak stoknya.
     */
    @Query(
        """SELECT kodeBarang, SUM(IFNULL(selisih, IFNULL(sekarang, 0) - IFNULL(sebelum, 0))) AS totalQty FROM StockOpname
        WHERE isDeleted = 0 AND isDraft = 0 AND tanggal BETWEEN :dari AND :sampai AND (:lokasi IS NULL OR lokasi = :lokasi)
        GROUP BY kodeBarang"""
    )
    suspend fun sumSelisihByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    @Upsert
    suspend fun upsert(entity: StockOpnameEntity)

    @Upsert
    suspend fun upsertAll(list: List<StockOpnameEntity>)
}
