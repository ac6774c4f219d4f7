/*
 * Serves a tenant's sales heads for a period: it checks auth for the email path parameter, finds
 * the tenant database, requires From and To query strings, then responds with the heads mapped to
 * models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler that returns the sales heads (jual) of a tenant within a From..To period.
internal class RoutesInstallRoutesClosure8x3x56x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // The !! throws if the route carries no email parameter.
        val email = call.parameters["email"]!!

        // Auth is checked before the tenant lookup, so an unauthorised caller gets 401 and never
        // learns whether the tenant exists.
        if (!requireValidAuth(call, email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }

        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        // Cara ngambil query param String
        val from = call.request.queryParameters["From"]
        if (from == null) {
            // The status is set first so that the plain-text message that follows is sent with
            // 400.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("From wajib (yyyy-MM-dd)")
            return
        }

        // Cara ngambil query param String
        val to = call.request.queryParameters["To"]
        if (to == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("To wajib (yyyy-MM-dd)")
            return
        }

        // From and To go to the query as raw strings, never parsed here.
        val heads = db.jualDao().selectHeadsByPeriod(from, to)

        val models = heads.map { it.toModel() }
        call.respond(models)
    }
}
