/*
 * Returns push-trace rows for one tenant as a JejakPushResponse: the email path parameter selects
 * the tenant database, an optional batas query parameter limits how many rows bacaJejakPush reads,
 * and each row is copied field by field into a JejakPushModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaJejakPush
import snr.keikopos.models.JejakPushModel
import snr.keikopos.models.JejakPushResponse

class RoutesInstallRoutesClosure8x3x2(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        // A missing email yields 400 with an error body before any database lookup.
        val emailTenant = call.call.parameters["email"] ?: run {
            call.call.response.status(HttpStatusCode.BadRequest)
            call.call.respond(mapOf("error" to "Missing email"))
            return
        }
        // An unknown tenant yields 404 with an error body.
        val dbTenant = registryService.getTenantDb(emailTenant) ?: run {
            call.call.response.status(HttpStatusCode.NotFound)
            call.call.respond(mapOf("error" to "Tenant not found"))
            return
        }
        // Row limit from the query, clamped to 1..500, defaulting to 100
        val batas = call.call.request.queryParameters["batas"]
            ?.toIntOrNull()
            ?.coerceIn(1, 500)
            ?: 100
        // Example: batas=0 is raised to 1, batas=900 is lowered to 500, and a non-numeric value
        // falls back to 100.
        val baris = bacaJejakPush(dbTenant, batas)
        val response = JejakPushResponse(baris.map { r ->
            JejakPushModel(
                waktu = r.waktu,
                deviceId = r.deviceId,
                entity = r.entity,
                status = r.status,
                seq = r.seq
            )
        })
        call.call.respond(response)
    }
}
