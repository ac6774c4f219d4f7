/*
 * Soft-deletes one customer in a tenant's database: the tenant is resolved from the email path
 * parameter, the customer is found by id, and a match is rewritten flagged deleted with the
 * current time as its row version.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x54x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val entity = db.customerDao().selectById(id)
            if (entity != null) {
                // Soft delete: flag the row and bump its timestamp instead of removing it
                db.customerDao().upsert(entity.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1))
            }
            // Answered with OK even when no customer matched the id, so repeating the same delete
            // also succeeds.
            call.respond(HttpStatusCode.OK)
        }
    }
}
