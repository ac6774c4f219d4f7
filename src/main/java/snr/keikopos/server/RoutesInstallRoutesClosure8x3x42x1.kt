/*
 * Checks the caller's auth for the email in the path, finds that tenant's database, reads a list
 * of checklist models from the body and upserts them, answering 401, 404 or 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.DiagnostikChecklistModel
import snr.keikopos.models.toEntity

/** Route handler that upserts the diagnostic checklist items posted for a tenant. */
internal class RoutesInstallRoutesClosure8x3x42x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The `!!` throws if the route has no email parameter.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            // Auth is checked before the tenant lookup, so an unauthorized caller gets 401 even
            // when the email has no database.
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            val items = call.receive<List<DiagnostikChecklistModel>>()

            db.diagnostikChecklistDao().upsertAll(items.map {
                // The sync flag depends only on the email, and each item's rowVersion is the clock
                // reading taken when that item is mapped.
                it.toEntity().copy(
                    isSynced = RegistryService.isSyncedMasukHost(email),
                    rowVersion = System.currentTimeMillis()
                )
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
