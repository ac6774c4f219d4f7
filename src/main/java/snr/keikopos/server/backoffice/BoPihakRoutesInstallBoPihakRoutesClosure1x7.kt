/*
 * Deletes a customer named by id in the store database picked by the request email. A missing
 * database or customer each gives 404 before anything is written, and otherwise the row is
 * soft-deleted through an upsert.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoPihakRoutesInstallBoPihakRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        context.customerDelete(registryService)
    }
}

private suspend fun RoutingContext.customerDelete(registryService: RegistryService) {
    val req = call.receive<BoIdRequest>()

    val db = installBoPihakRoutesTenant(registryService, req.email.trim())
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    // The row is read first so the copy keeps its other fields; rowVersion becomes max(clock, old
    // + 1), so a stored 5000 against a clock of 4000 still rises to 5001, and isSynced drops to 0.
    val baris = db.customerDao().selectById(req.id)
    if (baris == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Customer tidak ditemukan"))
        return
    }
    // Soft delete: mark the row and bump its version instead of removing it
    db.customerDao().upsert(
        baris.copy(
            rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1L),
            isDeleted = 1,
            isSynced = 0,
        ),
    )
    call.respond(BoAksiResponse(true, "Customer dihapus"))
}
