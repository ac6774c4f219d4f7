package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handler DELETE lokasi `id` untuk tenant `email`.
 *
 * Soft-delete: bump `rowVersion` + `isDeleted=1`; baris tetap disimpan.
 * Lokasi yang tidak ada tetap dijawab OK.
 */
class RoutesInstallRoutesClosure8x3x71x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
            ?: return call.call.respond(HttpStatusCode.NotFound)
        val id = call.call.parameters["id"]!!
        val ada = db.lokasiDao().selectById(id)
        // An unknown id creates no row. The handler still answers OK, so repeating a delete is
        // harmless.
        if (ada != null) {
            // Bumping rowVersion makes the tombstone newer than earlier copies, so sync picks up
            // the delete.
            db.lokasiDao().upsert(ada.copy(rowVersion = System.currentTimeMillis(), isDeleted = 1))
        }
        call.call.respond(HttpStatusCode.OK)
    }
}
