/*
 * Write-only Room access for giro records: single and batch upserts that replace rows by primary
 * key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.BilyetGiroEntity

@Dao
interface BilyetGiroDao {
    @Upsert
    suspend fun upsert(item: BilyetGiroEntity)

    @Upsert
    suspend fun upsert(items: List<BilyetGiroEntity>)
}
