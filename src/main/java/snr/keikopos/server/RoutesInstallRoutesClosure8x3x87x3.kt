/*
 * Soft-deletes one akun of a tenant: after the auth check and tenant lookup, it rewrites the row
 * with isDeleted = 1 and a current-time rowVersion, so version-based sync readers pick up the
 * removal.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Marks an akun of the tenant database as deleted instead of removing it.
 */
class RoutesInstallRoutesClosure8x3x87x3 internal constructor(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val email = call.parameters["email"]!!
        if (!call.requireValidAuth(email)) {
            call.respond(HttpStatusCode.Unauthorized)
            return
        }
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound); return
        }
        val kodeAkun = call.parameters["kodeAkun"]!!
        // An unknown kodeAkun changes nothing.
        db.akunDao().selectById(kodeAkun)?.let { existing ->
            db.akunDao().upsert(
                existing.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1)
            )
        }
        // OK is sent even when no row existed, so repeating the request gives the same result.
        call.respond(HttpStatusCode.OK)
    }
}
