/*
 * Soft-deletes one operational cost record in the database of the tenant found by the email path
 * parameter, then always answers 200 with a success status once the tenant and record exist.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// ========================================================================
// FUNGSI HAPUS BIAYA OPERASIONAL (SOFT DELETE)
// ========================================================================

internal class RoutesInstallRoutesClosure8x3x73x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing path parameter makes `!!` throw instead of returning a response.
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

            val entity = db.biayaOperasionalDao().selectById(id)
            if (entity == null) return call.respond(HttpStatusCode.NotFound, "BiayaOperasional tidak ada: $id")

            // 1️⃣ Update Soft-Delete (HANYA jika belum dihapus)
            if (entity.isDeleted != 1) {
                // rowVersion always rises: with the clock at 1000 and a stored 1500, it becomes
                // 1501.
                val deletedEntity = entity.copy(
                    rowVersion = maxOf(System.currentTimeMillis(), entity.rowVersion + 1),
                    isDeleted = 1,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
                // A record already deleted skips this write, so repeating the request is harmless
                // and still gets 200.
                db.biayaOperasionalDao().upsert(deletedEntity)
            }

            // 3️⃣ RESPONSE: ALWAYS SUCCESS (200 OK)
            call.respond(HttpStatusCode.OK, mapOf("status" to "success"))
        }
    }
}
