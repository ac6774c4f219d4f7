/*
 * Restores a soft-deleted operating-cost record for a tenant found by email, answering 404 when
 * the tenant or record is missing and success otherwise.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Undelete BiayaOperasional: bila data terhapus (isDeleted != 0), kembalikan isDeleted ke 0
 * dengan rowVersion baru.
 */
internal class RoutesInstallRoutesClosure8x3x73x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws if the route lacks either parameter.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }

            val dao = db.biayaOperasionalDao()
            // A missing row gets 404 with a message naming the id.
            val ada = dao.selectById(id) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("BiayaOperasional tidak ada: $id")
                return
            }

            // Rows that are already active are not rewritten, yet still answer success.
            if (ada.isDeleted != 0) {
                // The new rowVersion always grows: with a stored 2000 and a clock of 1500 it
                // becomes 2001.
                db.biayaOperasionalDao().upsert(ada.copy(
                    isDeleted = 0, rowVersion = maxOf(System.currentTimeMillis(), ada.rowVersion + 1),
                    isSynced = RegistryService.isSyncedMasukHost(email)))
            }

            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        }
    }
}
