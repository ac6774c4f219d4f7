/*
 * Handles a POST that soft-deletes one user: it reads an id and email, finds the store database by
 * the trimmed email, loads that user row and writes it back marked deleted instead of removing it.
 * A missing database or user gets 404 with a failure message, and success gets a confirmation
 * message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Handler POST: soft delete user tertentu.
 */
internal class BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoIdRequest>()
            // Trimming keeps stray spaces around the email from making the lookup fail, and null
            // here means no database matched.
            val db = installBoPenggunaRoutesTenant(registryService, req.email.trim())
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val dao = db.userDao()
            val baris = dao.selectById(req.id)
            if (baris == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "User tidak ditemukan"))
                return
            }
            // rowVersion takes the larger of the clock and the old version plus one, so it always
            // rises; old 5000 with clock 4000 gives 5001. isSynced is reset to 0.
            db.userDao().upsert(
                baris.copy(
                    rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1),
                    isDeleted = 1,
                    isSynced = 0
                )
            )
            call.respond(BoAksiResponse(true, "User dihapus"))
        }
    }
}
