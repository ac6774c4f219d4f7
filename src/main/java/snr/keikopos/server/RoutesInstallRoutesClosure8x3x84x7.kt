/*
 * Binds a device to the tenant named by the email path parameter. The code finds the tenant's
 * database and reads the posted device. It treats the request as a re-bind when the device id or
 * hardware id is already stored. A new device is checked against the tier's device cap and refused
 * with 403 when full. Otherwise the row is upserted with the current time and sync flag, and the
 * call answers 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.BoundedDeviceModel

class RoutesInstallRoutesClosure8x3x84x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // An unknown tenant database ends the request with 404 before the body is read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val model = call.receive<BoundedDeviceModel>()
            val now = System.currentTimeMillis()

            val dao = db.boundedDeviceDao()

            // Check if device already exists (re-bind)
            val existing = dao.selectByDeviceId(model.deviceId)
            val hwid = model.hardwareId
            // The hardware id lookup runs only when the device id is unknown and a non-blank
            // hardware id was sent, so a device id match wins.
            val existingByHwid = if (existing == null && !hwid.isNullOrBlank())
                dao.selectByHardwareId(hwid)
            else null

            val isRebind = existing != null || existingByHwid != null

            // If not a re-bind, enforce device count limit
            if (!isRebind) {
                val tenant = registryService.getByEmail(email)
                // A missing tenant counts as the "Small" tier.
                val tier = tenant?.type ?: "Small"
                val maxDevices = getMaxDevices(tier)
                val activeCount = dao.countActive().toInt()
                // A cap of zero or less skips the check; a cap of 3 with 3 active devices is
                // refused.
                if (maxDevices > 0 && activeCount >= maxDevices) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(DeviceLimitResponse("Device limit reached", maxDevices, activeCount))
                    return
                }
            }

            // Proceed with registration
            if (existingByHwid != null) {
                // Reuses the row found by hardware id, moving it to the new device id and
                // resetting status to 0.
                dao.upsert(existingByHwid.copy(
                    deviceId = model.deviceId,
                    deviceName = model.deviceName,
                    isAuthorized = if (model.isAuthorized) 1 else 0,
                    lastSeen = now,
                    status = 0,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                ))
            } else {
                dao.upsert(model.toEntity().copy(
                    lastSeen = now,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                ))
            }
            call.respond(HttpStatusCode.OK)
        }
    }
}
