/*
 * Revokes one device of a tenant for an admin request: it reads email and deviceId from the body,
 * finds the tenant database through RegistryService, marks the device row deleted and answers with
 * the device ids and an active count.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure3x11(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // Missing keys and blank values both become empty after trim, so the check below rejects
        // them alike.
        val req = context.call.receive<Map<String, String>>()
        val email = (req["email"] ?: "").trim()
        val deviceId = (req["deviceId"] ?: "").trim()

        if (email.isEmpty() || deviceId.isEmpty()) {
            context.call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Email dan deviceId diperlukan"))
            return
        }

        // A null database yields 404; none is created here.
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "Database tenant $email belum tersedia"))
            return
        }

        val target = db.boundedDeviceDao().selectByDeviceId(deviceId)
        if (target == null) {
            context.call.respond(HttpStatusCode.NotFound, mapOf("error" to "Device $deviceId tidak ada di tenant $email"))
            return
        }

        // Mark the device as removed and bump its row version so the change is picked up by sync
        val revoked = target.copy(
            rowVersion = maxOf(System.currentTimeMillis(), target.rowVersion + 1),
            isDeleted = 1,
            isSynced = RegistryService.isSyncedMasukHost(email),
        )
        // The row is kept, not removed; with a clock of 1000 and rowVersion 5000, the new version
        // is 5001, so it always rises.
        db.boundedDeviceDao().upsert(revoked)

        // activeCount is read after the upsert, so it reflects this revocation.
        context.call.respond(
            HttpStatusCode.OK,
            AdminDeviceActionResponse(
                message = "Device ${target.terminalId} dicabut",
                deviceId = target.deviceId,
                terminalId = target.terminalId,
                activeCount = db.boundedDeviceDao().countActive(),
            ),
        )
    }
}
