/*
 * Soft-deletes one AkunGroup row in the tenant database chosen by the email parameter, once
 * requireValidAuth accepts that email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure8x3x89x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) return call.respond(HttpStatusCode.Unauthorized)

            // Auth runs first, so a bad request for an unknown email gets 401 rather than 404.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // A missing or non-numeric id becomes null, so no row changes but OK is still sent.
            val id = call.parameters["id"]?.toIntOrNull()

            val data = id?.let { db.akunGroupDao().selectById(it) }
            if (data != null) {
                // Soft delete: bump the version and flag the row as deleted
                db.akunGroupDao().upsert(
                    data.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1)
                )
            }
            call.respond(HttpStatusCode.OK)
        }
    }
}
