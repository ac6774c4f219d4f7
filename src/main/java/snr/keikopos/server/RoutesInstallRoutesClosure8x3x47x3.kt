/*
 * Resolves a tenant database from the email path parameter, then fetches one good by the kode path
 * parameter.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Looks up one good of a tenant by its code. */
class RoutesInstallRoutesClosure8x3x47x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val kode = call.parameters["kode"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) { call.respond(HttpStatusCode.NotFound); return }
        val b = db.barangDao().selectByKode(kode)
        // A missing tenant and an unknown code both answer 404, so callers cannot tell them apart
        // by status.
        if (b != null) call.respond(b) else call.respond(HttpStatusCode.NotFound)
    }
}
