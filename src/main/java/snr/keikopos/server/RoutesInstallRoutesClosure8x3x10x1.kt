/*
 * Stores a posted batch of resto cart items in the database of the tenant named by the email path
 * parameter, replying NotFound when that tenant has no database and OK once every item is
 * upserted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.RestoCartModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x10x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val tenantEmail = call.parameters["email"]!!
        val tenantDb = registryService.getTenantDb(tenantEmail)
            ?: return call.respond(HttpStatusCode.NotFound)

        // ← receive List, bukan single object
        val cartItems = call.receive<List<RestoCartModel>>()

        // Each item is stamped with this tenant's sync flag and the current time as its row
        // version; the time is read once per item, so items in one batch can differ by a few
        // milliseconds.
        tenantDb.restoCartDao().upsertAll(
            cartItems.map { model ->
                model.toEntity().copy(
                    synced = RegistryService.isSyncedMasukHost(tenantEmail),
                    rowVersion = System.currentTimeMillis()
                )
            }
        )

        call.respond(HttpStatusCode.OK)
    }
}
