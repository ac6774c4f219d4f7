/*
 * Soft-deletes a store location: the handler reads an id and e-mail from the body, resolves the
 * tenant database from the trimmed e-mail, loads the row and writes it back flagged instead of
 * removing it. Each failed lookup answers 404 with a failure body and stops.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Handles the location delete request for the store identified by the request's e-mail. */
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoIdRequest>()
            val email = req.email.trim()
            val db = tenant(registryService, email)
            if (db == null) {
                // The status is set before respond so the failure body goes out as 404.
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                // Returning here keeps the null database from reaching the DAO.
                return
            }
            val dao = db.lokasiDao()
            val entity = dao.selectById(req.id)
            if (entity == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Lokasi tidak ditemukan"))
                return
            }
            // The new version is strictly above the old one even if the clock lags: rowVersion 500
            // and now 400 give 501.
            val now = System.currentTimeMillis()
            // Keeps the first three and last two fields; sets the row version and the two flags after it to 1 and 0.
            dao.upsert(
                entity.copy(
                    entity.component1(),
                    entity.component2(),
                    entity.component3(),
                    maxOf(now, entity.rowVersion + 1),
                    1,
                    0,
                    entity.component7()
                )
            )
            call.respond(BoAksiResponse(true, "Lokasi dihapus"))
        }
    }
}
