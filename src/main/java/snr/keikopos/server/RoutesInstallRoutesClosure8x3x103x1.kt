/*
 * Answers a sync request for the tenant named by the "email" path parameter: after an auth check,
 * it returns the DAO's selectAfter rows as models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x103x1(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext){
        val call = context.call;
        // The `!!` throws if the route supplies no "email" parameter.
        val email = call.parameters["email"]!!
        if(!requireValidAuth(call, email)){
            call.respond(HttpStatusCode.Unauthorized)
            return
        }
        // A missing or non-numeric value such as "abc" becomes 0.
        val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val res = tenantDb.productionOverheadCostDao().selectAfter(lastVersion).map { it.toModel() }
            call.respond(res)
        } catch (e: Exception) {
            // Any DAO or mapping exception becomes a 500 with its message as text.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error syncing ProductionOverheadCost: ${e.message}")
        }
    }
}
