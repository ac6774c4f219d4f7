/*
 * Looks up a tenant database from the "email" path parameter and upserts each posted Rekanan model
 * into it, stamped with the current time and a sync flag. It replies with success, a 500 message
 * on any failure, or 404 when no tenant database exists.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.RekananModel
import snr.keikopos.models.toEntity

/**
 * Route handler that upserts the posted Rekanan list into the tenant database
 * selected by the "email" path parameter.
 */
class RoutesInstallRoutesClosure8x3x105x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // The !! throws if the route has no "email" parameter, before any lookup.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)

        if (db != null) {
            try {
                // Rows are upserted one at a time while the list is walked; a failure while
                // parsing the body or on any row jumps to the 500 branch.
                call.receive<List<RekananModel>>().forEach { dto ->
                    db.rekananDao().upsert(
                        dto.toEntity().copy(
                            lastSyncedAt = System.currentTimeMillis(),
                            syncedMasukHost = RegistryService.isSyncedMasukHost(email)
                        )
                    )
                }
                call.response.status(HttpStatusCode.OK)
                call.respond(mapOf("status" to "success"))
            } catch (e: Exception) {
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond("Error saving Rekanan: ${e.message}")
            }
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
