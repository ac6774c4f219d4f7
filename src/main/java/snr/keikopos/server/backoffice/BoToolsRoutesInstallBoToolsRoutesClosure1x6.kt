/*
 * Handles a back-office maintenance request: reads the body, finds the store's database by trimmed
 * email, vacuums it, and answers with a success flag and message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.vacuumDatabase
import snr.keikopos.server.RegistryService

/** VACUUM (rapatkan berkas) database toko terdaftar lewat [vacuumDatabase]. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val req = call.receive<BoPemeliharaanRequest>()
        // Trimming keeps stray whitespace in the email from causing a lookup miss.
        val db = tenant(registryService, req.email.trim())
        if (db == null) {
            // The status is set before respond, so the error body goes out as 404.
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // The result is checked rather than thrown. A failure becomes 409 with the exception
        // message, or a fallback text when the message is null.
        val result = vacuumDatabase(db)
        if (result.isSuccess) {
            call.respond(BoAksiResponse(true, "VACUUM selesai — berkas DB dirapatkan"))
        } else {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                BoAksiResponse(false, "VACUUM gagal: ${result.exceptionOrNull()?.message ?: "tidak diketahui"}"),
            )
        }
    }
}
