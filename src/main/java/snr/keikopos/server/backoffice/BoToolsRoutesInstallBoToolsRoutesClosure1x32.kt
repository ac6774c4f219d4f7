/*
 * Creates the closing journal. It reads the email and year from the request body, finds the store
 * database, and hands creation to JurnalPenutupService, then turns the result into a
 * BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.JurnalPenutupService

/** Generate jurnal penutup untuk tahun yang diminta. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x32(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoPenutupRequest>()
            val db = installBoToolsRoutesTenant(registryService, req.email.trim())
            if (db == null) { call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return }
            // Any exception from generation is answered as 409 Conflict with the exception
            // message, or a generic text if the message is null.
            try {
                // This handler does not repeat the preview's checks for an existing journal or a
                // past year.
                val noJurnal = JurnalPenutupService(db).generate(req.tahun)
                call.respond(BoAksiResponse(true, "Jurnal penutup $noJurnal dibuat"))
            } catch (e: Exception) {
                call.respond(HttpStatusCode.Conflict, BoAksiResponse(false, e.message ?: "Gagal membuat jurnal penutup"))
            }
        }
    }
}
