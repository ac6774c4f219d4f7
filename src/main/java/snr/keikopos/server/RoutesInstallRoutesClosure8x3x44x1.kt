/*
 * Stores a posted list of warranty records for the tenant named by the email path parameter. Auth
 * is checked before the tenant lookup, and the body is read only after both checks pass.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.WarrantyModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x44x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Throws if the route has no email parameter.
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) {
                call.respond(HttpStatusCode.Unauthorized)
                return
            }
            val tenantDb = registryService.getTenantDb(email)
            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val items: List<WarrantyModel> = call.receive()
            val dao = tenantDb.warrantyDao()
            // Each record gets the host sync flag for this email and the current time as its row
            // version; an empty list still answers OK.
            dao.upsertAll(items.map {
                it.toEntity().copy(
                    isSynced = RegistryService.isSyncedMasukHost(email),
                    rowVersion = System.currentTimeMillis(),
                )
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
