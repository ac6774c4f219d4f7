/*
 * Receives an id and email, resolves the store database for that email, then flags the matching
 * mechanic as deleted, replying with a success flag and message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Soft-deletes a mechanic: the row is kept and re-upserted with a bumped row version.
internal suspend fun RoutingContext.installBoPendukungRoutesPost(
    registryService: RegistryService,
) {
    val req = call.receive<BoIdRequest>()
    // The email is trimmed before lookup; without a database the reply is 404.
    val db = installBoPendukungRoutesTenant(registryService, req.email.trim())
    if (db == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        return
    }
    val dao = db.mekanikDao()
    val baris = dao.selectById(req.id)
    if (baris == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(BoAksiResponse(false, "Mekanik tidak ditemukan"))
        return
    }
    val now = System.currentTimeMillis()
    // The row version becomes the later of now and the old version plus one, so it always rises;
    // synced is reset to 0.
    db.mekanikDao().upsert(baris.copy(rowVersion = maxOf(now, baris.rowVersion + 1), deleted = 1, synced = 0))
    call.respond(BoAksiResponse(true, "Mekanik dihapus"))
}
