/*
 * Returns every journal detail row of one journal head, chosen by the headId path parameter, from
 * the tenant database named by the email path parameter, with no paging.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x85x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email  = call.parameters["email"]!!
        val headId = call.parameters["headId"]!!

        // Only an unknown tenant gives 404, and a headId with no details is not treated as an
        // error here.
        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

        val items = db.jurnalDetailDao().selectDetailsByHeadId(headId)

        call.respond(items.map { it.toModel() })
    }
}
