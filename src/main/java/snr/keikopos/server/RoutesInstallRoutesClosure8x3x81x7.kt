/*
 * Handles a request that names a tenant by email and a record by id. It resolves the tenant's
 * database, answers 404 when none exists, and otherwise runs RoutesInstallRoutesClosure8x3x81x7x1
 * through dalamTransaksiTulis before answering 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x81x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // The !! throws when the email or id path parameter is absent.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!

            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // The 200 is sent only after dalamTransaksiTulis returns, so a failure inside it never
            // reaches this response.
            dalamTransaksiTulis(tenantDb, RoutesInstallRoutesClosure8x3x81x7x1(tenantDb, id, email))
            call.respond(HttpStatusCode.OK)
        }
    }
}
