/*
 * Reads TenantInfo as a whole, returning every row with no filter or ordering.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import snr.keikopos.db.entities.TenantInfoEntity

@Dao
interface TenantInfoDao {
    @Query("SELECT * FROM TenantInfo")
    suspend fun selectAll(): List<TenantInfoEntity>
}
