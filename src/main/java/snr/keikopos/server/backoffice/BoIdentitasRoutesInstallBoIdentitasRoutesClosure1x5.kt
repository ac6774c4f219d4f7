/*
 * Handles a back-office request by finding the tenant database from the request's trimmed email,
 * loading the EDC row by id and saving a soft-deleted copy, answering 404 and returning early if
 * either lookup finds nothing.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Marks an EDC row of the tenant's database as deleted (soft delete) and bumps its row version.
internal class BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req  = call.receive<BoIdRequest>()
        val db   = tenant(registryService, req.email.trim())
            ?: run { call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return }
        val dao  = db.edcDao()
        val baris = dao.selectById(req.id)
            ?: run { call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "EDC tidak ditemukan")); return }
        db.edcDao().upsert(
            baris.copy(
                rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1L),
                isDeleted = 1,
                isSynced = 0
            )
        )
        call.respond(BoAksiResponse(true, "EDC dihapus"))
    }
}
