/*
 * Lists every stock head row for the tenant named by the email parameter, or answers NotFound when
 * the registry has no database for that email.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class RoutesInstallRoutesClosure8x3x81x1(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(get: RoutingContext) {
        // !! throws when the email parameter is absent.
        val email = get.call.parameters["email"]!!

        val db = registryService.getTenantDb(email) ?: run {
            get.call.respond(HttpStatusCode.NotFound)
            return
        }

        // Every head row is converted with toModel and sent as one list, so an empty table
        // produces an empty list.
        val result = db.pecahStockDao().selectAllHeadList().map { it.toModel() }
        get.call.respond(result)
    }
}
