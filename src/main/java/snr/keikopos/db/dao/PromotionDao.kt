/*
 * Fetches a promotion by kodePromo, null when absent, and inserts or updates promotions by primary
 * key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.PromotionEntity

@Dao
interface PromotionDao {
    @Query("SELECT * FROM Promotion WHERE kodePromo = :kodePromo")
    suspend fun getByKodePromo(kodePromo: String): PromotionEntity?

    @Upsert
    suspend fun upsert(item: PromotionEntity)
}
