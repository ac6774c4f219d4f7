/*
 * Draft transactions are kept per jenis and per user. Reads return the newest draft by updatedAt,
 * and deleteByJenisAndUser removes every draft of that user for the jenis.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.TempTransaksiEntity

@Dao
interface TempTransaksiDao {
    @Query("SELECT * FROM TempTransaksi WHERE jenis = :jenis ORDER BY updatedAt DESC")
    suspend fun selectByJenis(jenis: String): List<TempTransaksiEntity>

    /**
     * When several drafts exist, only the one with the latest updatedAt is returned.
     */
    @Query("SELECT * FROM TempTransaksi WHERE jenis = :jenis AND userId = :userId ORDER BY updatedAt DESC LIMIT 1")
    suspend fun selectByJenisAndUser(jenis: String, userId: String): TempTransaksiEntity?

    @Query("DELETE FROM TempTransaksi WHERE jenis = :jenis AND userId = :userId")
    suspend fun deleteByJenisAndUser(jenis: String, userId: String)

    @Upsert
    suspend fun upsert(item: TempTransaksiEntity)
}
