/*
 * Saves a batch of device customers for the tenant named by the email path parameter. It answers
 * 401 if the caller fails auth for that email, 404 if no tenant database exists, and 200 after the
 * upsert.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.DeviceCustomerModel
import snr.keikopos.models.toEntity

/** Stores the device customers posted for a tenant, identified by the "email" path parameter. */
internal class RoutesInstallRoutesClosure8x3x34x1 internal constructor(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // Auth is checked before the tenant lookup and body read, so a rejected caller causes
            // neither.
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            val customers = call.receive<List<DeviceCustomerModel>>()
            db.deviceCustomerDao().upsertAll(customers.map {
                // The time is read per item, so rows in one batch can get different rowVersion
                // values. The sync flag depends only on the email, so every row shares it.
                it.toEntity().copy(rowVersion = System.currentTimeMillis(), isSyncedMasukHost = RegistryService.isSyncedMasukHost(email))
            })
            call.respond(HttpStatusCode.OK)
        }
    }
}
