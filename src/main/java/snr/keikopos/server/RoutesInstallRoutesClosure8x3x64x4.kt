/*
 * Checks auth for the path email, finds that tenant's database, then requires both date query
 * parameters before querying and responding with the mapped rows.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/** Responds with the tenant's purchase heads between the "From" and "To" query dates. */
internal class RoutesInstallRoutesClosure8x3x64x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The "!!" throws if the route supplies no email parameter.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            // A missing tenant database ends the request with 404 before the dates are checked.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // Only a missing parameter is rejected; the strings reach the query unparsed.
            val from = call.request.queryParameters["From"]
                ?: return call.respond(HttpStatusCode.BadRequest, "From wajib (yyyy-MM-dd)")
            val to = call.request.queryParameters["To"]
                ?: return call.respond(HttpStatusCode.BadRequest, "To wajib (yyyy-MM-dd)")

            val list = db.beliDao().selectHeadsByPeriod(from, to).map { it.toModel() }
            call.respond(list)
        }
    }
}
