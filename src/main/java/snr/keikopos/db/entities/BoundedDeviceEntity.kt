/*
 * Holds the Room row for a bound cashier device, conversions to and from BoundedDeviceModel, and a
 * named constructor for back office registrations. The entity stores isAuthorized as 0 or 1, while
 * the model carries it as a Boolean. The sync columns isSynced, synced, syncState and
 * sourceDeviceId never reach the model, so a round trip through toModel and toEntity resets them
 * to their defaults.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.BoundedDeviceModel

/**
 * Perangkat kasir yang terikat ke toko. Terhitung aktif selama diotorisasi ([isAuthorized] 1), tidak
 * dicabut ([status] 0) dan tidak terhapus.
 */
@Entity(tableName = "BoundedDevice")
data class BoundedDeviceEntity(
    @PrimaryKey val id: String = "",
    val deviceId: String = "",
    val terminalId: String = "",
    val deviceName: String? = null,
    val hardwareId: String? = null,
    val isAuthorized: Int = 0,
    val status: Int = 0,
    val lastSeen: Long = 0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 1,
    val synced: Int = 1,
    val syncState: Int = 0,
    val sourceDeviceId: Int = 0,
) {
    /**
     * invoke lets callers write BoundedDeviceEntity(...) with back office names. licenseKey goes
     * to deviceId, hardwareUUID to hardwareId, isActive to isAuthorized, boundAt to lastSeen and
     * lastSyncVersion to rowVersion, while status keeps its default of 0.
     */
    companion object {
        /** Pendaftaran browser back office sebagai perangkat (langsung aktif). */
        operator fun invoke(
            boundedDeviceId: String, licenseKey: String, terminalId: String, deviceName: String?, hardwareUUID: String?,
            isActive: Int, boundAt: Long, isDeleted: Int, lastSyncVersion: Long,
        ): BoundedDeviceEntity = BoundedDeviceEntity(
            id = boundedDeviceId, deviceId = licenseKey, terminalId = terminalId, deviceName = deviceName,
            hardwareId = hardwareUUID, isAuthorized = isActive, lastSeen = boundAt, rowVersion = lastSyncVersion,
            isDeleted = isDeleted,
        )
    }
}

/**
 * Only isAuthorized == 1 becomes true; any other stored value, for example 2, reads as false.
 */
fun BoundedDeviceEntity.toModel() = BoundedDeviceModel(
    id, deviceId, terminalId, deviceName, hardwareId, isAuthorized == 1, status, lastSeen, rowVersion, isDeleted,
)

/**
 * JvmName is needed because this top-level function and the extension above both compile to
 * toModel(BoundedDeviceEntity) on the JVM and would otherwise clash.
 */
@JvmName("toModelDari")
fun toModel(entity: BoundedDeviceEntity) = entity.toModel()

/**
 * true is written as 1 and false as 0. Because the model has no sync columns, the result always
 * gets isSynced 1, synced 1, syncState 0 and sourceDeviceId 0.
 */
fun BoundedDeviceModel.toEntity() = BoundedDeviceEntity(
    id, deviceId, terminalId, deviceName, hardwareId, if (isAuthorized) 1 else 0, status, lastSeen, rowVersion, isDeleted,
)
