/*
 * Keeps OCR settings per account, with the uid column matched against the email argument and rows
 * returned in sortOrder.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.OcrConfigEntity

@Dao
interface OcrConfigDao {
    @Query("SELECT * FROM OcrConfig ORDER BY uid, sortOrder")
    suspend fun getAll(): List<OcrConfigEntity>

    @Query("SELECT * FROM OcrConfig WHERE uid = :email ORDER BY sortOrder")
    suspend fun getAllByEmail(email: String): List<OcrConfigEntity>

    /**
     * Only rows with isActive 1.
     */
    @Query("SELECT * FROM OcrConfig WHERE uid = :email AND isActive = 1 ORDER BY sortOrder")
    suspend fun getActiveByEmail(email: String): List<OcrConfigEntity>

    /**
     * Removes every row of that account, active or not.
     */
    @Query("DELETE FROM OcrConfig WHERE uid = :email")
    suspend fun deleteByEmail(email: String)

    @Upsert
    suspend fun upsert(item: OcrConfigEntity)
}
