/*
 * Upserts a client-sent list of restaurant orders into the tenant database chosen by the email
 * path parameter, answering 404 when none matches and 200 after the write.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.OrderRestoranModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x8x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound)
            // Returning here means the request body is never read for an unknown tenant.
            return
        }
        val list = call.receive<List<OrderRestoranModel>>()
        // Each row's rowVersion and isSyncedMasuk are replaced with the current epoch milliseconds
        // and a flag derived from the email.
        db.orderRestoranDao().upsertAll(list.map { it.toEntity().copy(
            rowVersion = System.currentTimeMillis(),
            isSyncedMasuk = RegistryService.isSyncedMasukHost(email)
        )})
        call.respond(HttpStatusCode.OK)
    }
}
