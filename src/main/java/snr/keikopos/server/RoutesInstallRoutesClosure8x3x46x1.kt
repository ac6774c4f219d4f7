/*
 * Stores a posted list of order-detail models for the tenant named by the email path parameter,
 * after an authorization check and a tenant database lookup, and replies 401, 404 or 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualOrderDetailModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x46x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!

            // Authorization runs before the tenant lookup, so a caller who fails it gets 401
            // without learning whether the tenant exists.
            if (!requireValidAuth(call, email)) {
                return call.respond(HttpStatusCode.Unauthorized)
            }

            val db = registryService.getTenantDb(email)
                ?: return call.respond(HttpStatusCode.NotFound)

            val details  = call.receive<List<JualOrderDetailModel>>()
            val dao      = db.jualOrderDetailDao()

            dao.upsertAll(
                details.map {
                    // Each row's sync flag and updated_at are replaced with server-side values, so
                    // whatever the client sent for these fields is discarded.
                    it.toEntity().copy(
                        syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                        updated_at      = System.currentTimeMillis()
                    )
                }
            )

            call.respond(HttpStatusCode.OK)
        }
    }
}
