/*
 * Revokes every bound device of one tenant named by an email in the JSON body, replying 400 for a
 * blank email and 404 when RegistryService has no tenant database. Each row is upserted as
 * deleted, then the reply gives the revoked count and the active count read afterwards.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure3x12(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val req = context.call.receive<Map<String, String>>()
        // A missing or whitespace-only email trims to empty and gets 400.
        val email = req["email"]?.trim().orEmpty()
        if (email.isEmpty()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(mapOf("error" to "Email diperlukan"))
            return
        }

        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(mapOf("error" to "Database tenant $email belum tersedia"))
            return
        }

        val list = db.boundedDeviceDao().selectAll()
        val now = System.currentTimeMillis()
        // Read once, so every row in the batch gets the same isSynced flag.
        val shouldMarkSynced = RegistryService.isSyncedMasukHost(email)

        // Every bound device is revoked as the single revoke does (removed), with a new status and a
        // row version newer than both now and its old one.
        list.forEach { row ->
            db.boundedDeviceDao().upsert(
                row.copy(
                    status = 1,
                    isDeleted = 1,
                    rowVersion = maxOf(now, row.rowVersion + 1),
                    isSynced = shouldMarkSynced
                )
            )
        }

        // revoked is the selectAll size, so a tenant with no rows still gets 200 with 0.
        context.call.response.status(HttpStatusCode.OK)
        context.call.respond(
            AdminDeviceResetResponse(
                message = "${list.size} device dicabut",
                revoked = list.size,
                activeCount = db.boundedDeviceDao().countActive()
            )
        )
    }
}
