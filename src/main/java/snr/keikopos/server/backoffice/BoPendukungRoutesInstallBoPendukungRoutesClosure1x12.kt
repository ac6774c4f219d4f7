/*
 * Soft-deletes one warranty row in a tenant's database for a back-office request. It reads an
 * email and id from the body, resolves the tenant database, loads the row and writes it back
 * flagged deleted; a missing tenant or row returns 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Soft-delete warranty (`deletedFlag=1`). */
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x12(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoIdRequest>()
        // The email is trimmed so surrounding whitespace does not cause a failed tenant lookup.
        val db = registryService.installBoPendukungRoutesTenant(req.email.trim())
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val row = db.warrantyDao().selectById(req.id)
        if (row == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Warranty tidak ditemukan"))
            return
        }
        // rowVersion takes the larger of the clock and old version plus one, so it always rises:
        // an old 5000 with clock 4000 gives 5001. syncedFlag is reset to 0.
        db.warrantyDao().upsert(
            row.copy(
                rowVersion = maxOf(System.currentTimeMillis(), row.rowVersion + 1),
                deletedFlag = 1,
                syncedFlag = 0,
            )
        )
        call.respond(BoAksiResponse(true, "Warranty dihapus"))
    }
}
