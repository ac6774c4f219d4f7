/*
 * Ktor route handler that undoes a soft delete of one KasMasuk row in the tenant database chosen
 * by the email path parameter, answering 404 when either the tenant or the row is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x93x7(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val id = call.parameters["id"]!!
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        val existing = tenantDb.kasMasukDao().selectById(id)
        if (existing == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond("KasMasuk tidak ada: $id")
            return
        }
        // Restore a soft-deleted entry
        if (existing.isDeleted != 0) {
            // The new rowVersion never drops below the stored one plus one: a stored 5000 with a
            // clock of 4000 gives 5001.
            val entity = existing.copy(
                isDeleted = 0,
                rowVersion = maxOf(System.currentTimeMillis(), existing.rowVersion + 1),
                isSynced = RegistryService.isSyncedMasukHost(email)
            )
            tenantDb.kasMasukDao().upsert(entity)
        }
        // Rows that are already active also reach this line, so repeating the call still answers
        // success.
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    }
}
