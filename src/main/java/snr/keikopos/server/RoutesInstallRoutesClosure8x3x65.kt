/*
 * Returns the active detail lines of one beli transaction, as models, from the tenant database
 * chosen by the email path parameter. The transaction comes from the NoTrx query parameter,
 * spelled with a capital N, not from the path.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x65(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(routing: RoutingContext) {
        val email = routing.call.parameters["email"]!!
        val noTrx = routing.call.request.queryParameters["NoTrx"]
        val db = registryService.getTenantDb(email)
        if (db == null) {
            routing.call.respond(HttpStatusCode.NotFound)
            return
        }

        // This check runs after the tenant lookup, so an unknown email still gets 404. A known
        // tenant without NoTrx gets an empty list, not an error.
        if (noTrx == null) {
            routing.call.respond(emptyList<BeliDetailModel>())
            return
        }

        val details = db.beliDao().selectDetailsByNoTrxAktif(noTrx)
        routing.call.respond(details.map { it.toModel() })
    }
}
