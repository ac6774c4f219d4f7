/*
 * Soft-deletes a bound device for a backoffice request: it resolves the tenant database from the
 * trimmed email, loads the device by id, then rewrites that row rather than removing it.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Marks a bounded device as deleted and bumps its row version so the change syncs. */
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x15(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoIdRequest>()
        val email = req.email.trim()
        // A null result means no tenant database matches this email, which ends the request with
        // 404 before any device lookup.
        val tenant = installBoPendukungRoutesTenant(registryService, email)
        if (tenant == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val dao = tenant.boundedDeviceDao()
        val existing = dao.selectById(req.id)
        if (existing == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Device tidak ditemukan"))
            return
        }
        // The new version is never below the old one plus one: if the clock reads 1000 and the
        // stored version is 1500, it becomes 1501, even when the clock lags.
        tenant.boundedDeviceDao().upsert(
            existing.copy(
                rowVersion = maxOf(System.currentTimeMillis(), existing.rowVersion + 1L),
                isDeleted = 1,
                isSynced = 0
            )
        )
        // No status is set here, so the success reply keeps the default status.
        call.respond(BoAksiResponse(true, "Device dihapus"))
    }
}
