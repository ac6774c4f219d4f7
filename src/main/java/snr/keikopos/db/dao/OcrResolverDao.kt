/*
 * Saves OCR resolver entries in bulk, inserting or replacing each by key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Upsert
import snr.keikopos.db.entities.OcrResolverEntity

@Dao
interface OcrResolverDao {
    @Upsert
    suspend fun upsert(list: List<OcrResolverEntity>)
}
