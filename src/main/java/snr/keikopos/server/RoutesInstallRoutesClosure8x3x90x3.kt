/*
 * Handles a delete request for one AkunHeader row in a tenant's database, chosen by the email and
 * id path parameters, after checking authorization for that email; the row is kept and only marked
 * deleted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x90x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing email parameter makes the !! throw before any response is written.
            val email = call.parameters["email"]!!

            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // An absent or non-numeric id, or an id with no matching row, skips the update but
            // still answers 200.
            call.parameters["id"]?.toIntOrNull()?.let { idParam ->
                val entity = db.akunHeaderDao().selectById(idParam)
                if (entity != null) {
                    // Soft delete: mark the row as deleted and bump its timestamp
                    val deletedEntity = entity.copy(
                        rowVersion = System.currentTimeMillis(),
                        isDeleted = 1
                    )
                    db.akunHeaderDao().upsert(deletedEntity)
                }
            }

            call.respond(HttpStatusCode.OK)
        }
    }
}
