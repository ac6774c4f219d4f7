/*
 * Room queries for item variants. Most reads skip tombstoned rows, while selectById and
 * selectByKodeList include them. Stock changes go through a versioned UPDATE that also marks the
 * row unsynced.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BarangVarianEntity

@Dao
interface BarangVarianDao {
    @Query("SELECT * FROM BarangVarian WHERE isDeleted = 0")
    suspend fun selectAll(): List<BarangVarianEntity>

    @Query("SELECT * FROM BarangVarian WHERE kodeBarang = :kodeBarang AND isDeleted = 0")
    suspend fun selectByBarang(kodeBarang: String): List<BarangVarianEntity>

    /**
     * Returns at most one live variant per barcode, even if several variants share it.
     */
    @Query("SELECT * FROM BarangVarian WHERE barcode = :barcode AND isDeleted = 0 LIMIT 1")
    suspend fun selectByBarcode(barcode: String): BarangVarianEntity?

    @Query("SELECT * FROM BarangVarian WHERE id = :id")
    suspend fun selectById(id: String): BarangVarianEntity?

    /** Varian (termasuk tombstone) dari barang-barang [kodeList]. */
    @Query("SELECT * FROM BarangVarian WHERE kodeBarang IN (:kodeList)")
    suspend fun selectByKodeList(kodeList: List<String>): List<BarangVarianEntity>

    /**
     * rowVersion becomes MAX(old + 1, versi), so it rises even when versi is older than the stored
     * version. For example, a stored 8 with versi 3 gives 9.
     */
    @Query("UPDATE BarangVarian SET stok = :stok, rowVersion = MAX(rowVersion + 1, :versi), isSynced = 0 WHERE id = :id")
    suspend fun updateStok(id: String, stok: Double, versi: Long)

    @Upsert
    suspend fun upsert(varian: BarangVarianEntity)

    @Upsert
    suspend fun upsert(varian: List<BarangVarianEntity>)
}
