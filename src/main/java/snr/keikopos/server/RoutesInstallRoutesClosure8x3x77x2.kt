/*
 * Returns the returBeliDao detail rows for one noTrx of the tenant named by the email path
 * parameter. An unknown tenant gets 404; otherwise each row is mapped to its model and sent as one
 * list.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x77x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val noTrx = call.parameters["noTrx"]!!

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val detail = db.returBeliDao().selectDetailsByNoTrx(noTrx)

            call.respond(detail.map { it.toModel() })
        }
    }
}
