/*
 * Handles a backoffice request to soft-delete a table record. It reads the request body, finds the
 * tenant database by the trimmed email, loads the row by id, and writes it back marked deleted and
 * unsynced. Each failed lookup answers 404 with a failure body and stops.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler soft delete meja di backoffice.
 *
 *  1. Terima request dengan email tenant dan id meja.
 *  2. Resolve database tenant via helper `tenant(...)`.
 *  3. Ambil entitas dari DAO.
 *  4. Soft delete: isDeleted = 1 dan rowVersion baru.
 *  5. Respond sukses.
 */
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoIdRequest>()
            val db = tenant(registryService, req.email.trim()) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                // Because run is inline, this return leaves invoke itself, so nothing below runs
                // without a database.
                return
            }
            val dao = db.mejaDao()
            // The existing row is loaded first so that the upsert copies every other column
            // unchanged.
            val yangAda = dao.selectById(req.id)
            if (yangAda == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Meja tidak ditemukan"))
                return
            }
            // rowVersion selalu naik, minimal satu di atas nilai lama.
            db.mejaDao().upsert(
                yangAda.copy(
                    rowVersion = maxOf(System.currentTimeMillis(), yangAda.rowVersion + 1L),
                    isDeleted = 1,
                    isSynced = 0,
                ),
            )
            // This line is reached only after the upsert. For example, if the clock reads 1000 and
            // the stored rowVersion is 5000, the new rowVersion becomes 5001.
            call.respond(BoAksiResponse(true, "Meja dihapus"))
        }
    }
}
