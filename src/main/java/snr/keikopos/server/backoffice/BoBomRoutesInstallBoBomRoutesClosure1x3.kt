/*
 * Soft-deletes one bill-of-materials row for a back-office request. It resolves the store database
 * from the trimmed email, then loads the row by id, and replies 404 if either lookup fails.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoBomRoutesInstallBoBomRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoIdRequest>()
        // Surrounding spaces in the email would otherwise make the tenant lookup miss.
        val db = tenant(registryService, req.email.trim()) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val dao = db.billOfMaterialsDao()
        val lama = dao.selectById(req.id) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Baris BOM tidak ditemukan"))
            return
        }
        // The new version is one above the table-wide maximum: 41 gives 42, and an empty result
        // gives 1.
        val rv = (dao.getMaxRowVersion() ?: 0L) + 1L
        // Soft delete: the row is kept with a new row version and flagged for sync
        dao.upsert(lama.copy(rowVersion = rv, isDeleted = 1, isSynced = 0))
        call.respond(BoAksiResponse(true, "BOM dihapus"))
    }
}
