/*
 * Soft-deletes one KasMasuk row of a tenant, chosen by the email and id route parameters: it looks
 * up the tenant database, loads the row and upserts a copy marked deleted.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RoutesInstallRoutesClosure8x3x93x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // The !! throws if the route supplies no such parameter.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val existing = db.kasMasukDao().selectById(id)
            // An unknown tenant gets a bare 404, while a missing row gets a 404 whose text names
            // the id.
            if (existing == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("KasMasuk tidak ada: $id")
                return
            }
            // Soft delete: tandai isDeleted = 1 alih-alih hapus fisik.
            if (existing.isDeleted != 1) {
                // rowVersion never goes down: with the clock at 1000 and a stored 1500, it becomes
                // 1501.
                val deletedItem = existing.copy(
                    rowVersion = maxOf(
                        System.currentTimeMillis(),
                        existing.rowVersion + 1L,
                    ),
                    isDeleted = 1,
                    isSynced = RegistryService.isSyncedMasukHost(email),
                )
                db.kasMasukDao().upsert(deletedItem)
            }
            // A row already marked deleted is not written again but still answers success.
            call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
        }
    }
}
