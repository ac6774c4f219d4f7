/*
 * Reads DiskonOverride by a createdAt text range. BETWEEN includes both ends, so a bare
 * 10-character sampai leaves out every timed entry on that day.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import snr.keikopos.db.entities.DiskonOverrideEntity

@Dao
interface DiskonOverrideDao {
    /** Catatan dengan createdAt dari [dari] sampai [sampai] (teks yyyy-MM-dd HH:mm:ss). */
    @Query("SELECT * FROM DiskonOverride WHERE createdAt BETWEEN :dari AND :sampai")
    suspend fun selectByPeriod(dari: String, sampai: String): List<DiskonOverrideEntity>
}
