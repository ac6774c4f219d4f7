/*
 * Upserts a batch of pharmacy items for the tenant named by the email path parameter. It answers
 * 401 on failed auth, 404 for an unknown tenant, and 200 after the write.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangFarmasiModel
import snr.keikopos.models.toEntity

/** Stores the pharmacy items posted for a tenant, identified by the "email" path parameter. */
internal class RoutesInstallRoutesClosure8x3x35x1 internal constructor(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            // A null tenant database ends the call with 404 before the body is parsed.
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            val barangList = call.receive<List<BarangFarmasiModel>>()
            db.barangFarmasiDao().upsert(barangList.map {
                // The host sync result goes into the entity's isSynced field. Each row gets its
                // own rowVersion timestamp.
                it.toEntity().copy(rowVersion = System.currentTimeMillis(), isSynced = RegistryService.isSyncedMasukHost(email))
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
