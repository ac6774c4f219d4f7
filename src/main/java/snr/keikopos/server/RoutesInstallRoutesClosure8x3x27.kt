/*
 * Returns the tenant's perusahaan record after the same email-based auth check and registry
 * database lookup as the user route. A successful reply is a list either way.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x27(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            val db = registryService.getTenantDb(email)
            if (db == null) { call.respond(HttpStatusCode.NotFound); return }

            val p = db.perusahaanDao().getPerusahaan()
            // Wrapping the record keeps the reply a list: it has one element when a record exists
            // and is empty when getPerusahaan returns null.
            call.respond(if (p != null) listOf(p.toModel()) else emptyList())
        }
    }
}
