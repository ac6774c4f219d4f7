/*
 * Reads the single store-identity row, preferring undeleted rows first and then the highest
 * rowVersion, and writes it by upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.PerusahaanEntity

@Dao
interface PerusahaanDao {
    /** Identitas toko: baris aktif terbaru, atau null. */
    @Query("SELECT * FROM Perusahaan ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun getPerusahaan(): PerusahaanEntity?

    @Upsert
    suspend fun upsert(item: PerusahaanEntity)
}
