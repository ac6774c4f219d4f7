/*
 * Serves the biaya list for one tenant. It finds the tenant's database from the email path
 * parameter and answers 404 when there is none; otherwise it returns the filtered rows converted
 * to models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class RoutesInstallRoutesClosure8x3x69x2(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // A missing query parameter becomes an empty filter, which is passed as is to
            // selectFiltered.
            val filter = call.request.queryParameters["query"] ?: ""

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val daList = db.biayaDao().selectFiltered(filter)
            call.respond(daList.map { it.toModel() })
        }
    }
}
