/*
 * Stores a posted list of sales order heads for the tenant whose email is in the path. It answers
 * 401 on failed auth and 404 when no tenant database exists, and reads the body only after both
 * checks pass.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.JualOrderHeadModel
import snr.keikopos.models.toEntity

internal class RoutesInstallRoutesClosure8x3x45x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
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
            val items: List<JualOrderHeadModel> = call.receive()
            val dao = tenantDb.jualOrderHeadDao()
            // Each head is stamped with the host sync flag for this email and the current time as
            // updatedAt; the time is read per item, so values may differ within one batch.
            dao.upsertAll(items.map {
                it.toEntity().copy(
                    syncedMasukHost = RegistryService.isSyncedMasukHost(email),
                    updatedAt = System.currentTimeMillis(),
                )
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
