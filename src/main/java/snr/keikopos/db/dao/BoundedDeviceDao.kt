/*
 * Room queries for bound devices. Devices can be looked up by id, deviceId, terminalId or
 * hardwareId, read by change order through rowVersion, and counted against the package quota. The
 * identifier lookups skip tombstoned rows, while selectById and selectAfter do not.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BoundedDeviceEntity

@Dao
interface BoundedDeviceDao {
    /**
     * Returns live devices only, ordered by terminalId.
     */
    @Query("SELECT * FROM BoundedDevice WHERE isDeleted = 0 ORDER BY terminalId")
    suspend fun selectAll(): List<BoundedDeviceEntity>

    /** Semua perangkat (termasuk terhapus) dengan versi baris di atas [rowVersion]. */
    @Query("SELECT * FROM BoundedDevice WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<BoundedDeviceEntity>

    /**
     * Reads by id even when the row is tombstoned.
     */
    @Query("SELECT * FROM BoundedDevice WHERE id = :id")
    suspend fun selectById(id: String): BoundedDeviceEntity?

    @Query("SELECT * FROM BoundedDevice WHERE deviceId = :deviceId AND isDeleted = 0")
    suspend fun selectByDeviceId(deviceId: String): BoundedDeviceEntity?

    @Query("SELECT * FROM BoundedDevice WHERE terminalId = :terminalId AND isDeleted = 0")
    suspend fun selectByTerminalId(terminalId: String): BoundedDeviceEntity?

    @Query("SELECT * FROM BoundedDevice WHERE hardwareId = :hardwareId AND isDeleted = 0")
    suspend fun selectByHardwareId(hardwareId: String): BoundedDeviceEntity?

    @Query("SELECT COUNT(*) FROM BoundedDevice WHERE hardwareId = :hardwareId AND isDeleted = 0")
    suspend fun countByHardwareId(hardwareId: String): Int

    /** Perangkat yang memakai jatah paket: diotorisasi, tidak dicabut, tidak terhapus. */
    @Query("SELECT COUNT(*) FROM BoundedDevice WHERE isAuthorized = 1 AND status = 0 AND isDeleted = 0")
    suspend fun countActive(): Int

    /**
     * Inserts or replaces one device row by primary key.
     */
    @Upsert
    suspend fun upsert(entity: BoundedDeviceEntity)
}
