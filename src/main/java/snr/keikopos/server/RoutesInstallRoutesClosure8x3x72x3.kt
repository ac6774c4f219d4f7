/*
 * Soft-deletes one edc row: the tenant database is found by email, the row by id, and a found row
 * is upserted as deleted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x72x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        // An unknown email gives 404.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        val id = call.parameters["id"]!!
        val existing = db.edcDao().selectById(id)
        // The row is kept and saved again with a new timestamp and state flag.
        existing?.let {
            db.edcDao().upsert(it.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1))
        }
        // OK is sent even when no row had that id, so repeated calls answer alike.
        call.respond(HttpStatusCode.OK)
    }
}
