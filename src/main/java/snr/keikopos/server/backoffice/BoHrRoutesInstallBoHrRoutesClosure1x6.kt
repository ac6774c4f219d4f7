/*
 * Handles a back-office request that marks one rekanan row as deleted. It reads an id and email
 * from the body, finds the store database from the email, and loads the row. It then writes the
 * row back flagged as deleted and inactive. If the database or the row is missing, it answers 404
 * with success false.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import kotlin.math.max

/**
 * **Soft delete**: baris rekanan tidak dihapus, melainkan di-`upsert` dengan **`rowVersion`**
 * yang lebih baru dari versi sebelumnya.
 */
internal class BoHrRoutesInstallBoHrRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoIdRequest>()
        // The email is trimmed before the lookup, so stray spaces in the request still match the
        // store.
        val db = installBoHrRoutesTenant(registryService, req.email.trim())
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(success = false, message = "Database toko tidak ditemukan"))
            return
        }
        val dao = db.rekananDao()
        val e = dao.selectById(req.id)
        if (e == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(success = false, message = "Rekanan tidak ditemukan"))
            return
        }
        // The max keeps the new version strictly above the old one even when the clock is behind
        // it: an old version of 2000 with a clock of 1500 gives 2001.
        dao.upsert(
            e.copy(
                rowVersion = max(System.currentTimeMillis(), e.rowVersion + 1L),
                deleted = 1,
                aktif = 0
            )
        )
        // No status is set on this path, so the response keeps Ktor's default 200.
        call.respond(BoAksiResponse(success = true, message = "Rekanan dihapus"))
    }
}
