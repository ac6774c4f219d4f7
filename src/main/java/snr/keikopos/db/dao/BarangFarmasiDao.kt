/*
 * Room queries for pharmacy item rows. Reads skip soft-deleted rows, and writes go through one
 * list upsert that inserts or replaces rows by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BarangFarmasiEntity

@Dao
interface BarangFarmasiDao {
    @Query("SELECT * FROM BarangFarmasi WHERE isDeleted = 0")
    suspend fun selectAll(): List<BarangFarmasiEntity>

    /**
     * Returns null when the item has no live pharmacy row.
     */
    @Query("SELECT * FROM BarangFarmasi WHERE kodeBarang = :kodeBarang AND isDeleted = 0 LIMIT 1")
    suspend fun selectByBarang(kodeBarang: String): BarangFarmasiEntity?

    @Upsert
    suspend fun upsert(farmasi: List<BarangFarmasiEntity>)
}
