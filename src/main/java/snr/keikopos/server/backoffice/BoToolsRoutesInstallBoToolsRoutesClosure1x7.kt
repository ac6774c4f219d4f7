/*
 * Rebuilds the indexes of one shop database for a back-office request: it finds the tenant by the
 * trimmed email from the body, then runs REINDEX. Missing tenant answers 404, failure 409 with the
 * error.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.reindexDatabase
import snr.keikopos.server.RegistryService

/** Menjalankan REINDEX pada database toko milik email yang diminta. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoPemeliharaanRequest>()
            // Trimming stops stray spaces in the email from causing a not-found.
            val tenant = registryService.installBoToolsRoutesTenant(req.email.trim())
            if (tenant == null) {
                // Setting the status before respond makes the body go out with 404 instead of 200.
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val hasil = tenant.reindexDatabase()
            if (hasil.isSuccess) {
                call.respond(BoAksiResponse(true, "REINDEX selesai — indeks dibangun ulang"))
            } else {
                call.response.status(HttpStatusCode.Conflict)
                // Falls back to a fixed text when the exception or its message is null.
                call.respond(BoAksiResponse(false, "REINDEX gagal: ${hasil.exceptionOrNull()?.message ?: "tidak diketahui"}"))
            }
        }
    }
}
