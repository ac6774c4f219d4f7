/*
 * Reads and writes Stock rows, one per item kode and lokasi, with deleted rows kept as tombstones.
 * Rows can be read by id, by kode, by kode and lokasi, or after a rowVersion cursor, and every
 * write is an upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.StockEntity

@Dao
interface StockDao {
    /** Semua baris (termasuk tombstone) dengan rowVersion di atas [rowVersion]. */
    @Query("SELECT * FROM Stock WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<StockEntity>

    /**
     * This lookup also returns tombstones, so a caller can revive a deleted row under its id.
     */
    @Query("SELECT * FROM Stock WHERE id = :id")
    suspend fun selectById(id: String): StockEntity?

    /** Baris aktif satu barang di semua lokasi. */
    @Query("SELECT * FROM Stock WHERE kode = :kode AND isDeleted = 0 ORDER BY lokasi")
    suspend fun selectByKode(kode: String): List<StockEntity>

    /**
     * If one location has duplicate active rows, LIMIT 1 picks any one of them. The repair code
     * merges such duplicates.
     */
    @Query("SELECT * FROM Stock WHERE kode = :kode AND lokasi = :lokasi AND isDeleted = 0 LIMIT 1")
    suspend fun selectByKodeDanLokasi(kode: String, lokasi: String): StockEntity?

    @Query("SELECT * FROM Stock WHERE kode IN (:kodeList) AND isDeleted = 0")
    suspend fun selectByKodeList(kodeList: List<String>): List<StockEntity>

    @Upsert
    suspend fun upsert(stock: StockEntity)

    @Upsert
    suspend fun upsert(stocks: List<StockEntity>)
}
