/*
 * Route handler that resolves a tenant database from the email path parameter and flags one jenis
 * record, chosen by the id parameter, as deleted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Soft delete: marks the row as deleted and refreshes its timestamp instead of removing it
class RoutesInstallRoutesClosure8x3x70x3(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return ctx.call.respond(HttpStatusCode.NotFound)
        val id = ctx.call.parameters["id"]!!
        val dao = db.jenisDao()
        // If no row matches the id, nothing is written, yet the handler still answers OK.
        dao.selectById(id)?.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1)
            ?.let { db.jenisDao().upsert(it) }
        ctx.call.respond(HttpStatusCode.OK)
    }
}
