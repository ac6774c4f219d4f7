/*
 * Soft-deletes a recipe header for a back-office request. It reads the action request, finds the
 * tenant database by email and loads the header by id. The write then runs inside a transaction
 * through a separate closure object. Blank input answers 400, a missing tenant or recipe answers
 * 404, and each response carries a success flag and a message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/** Tandai resep (header) terhapus. */
internal class BoSektorRoutesInstallBoSektorRoutesClosure2x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        // When the body helper yields null, a default-constructed request is used, so the blank
        // checks below decide the outcome.
        val req = call.bodySektor { boSektorJson.decodeFromString(BoSektorAksiRequest.serializer(), it) } ?: BoSektorAksiRequest()
        val email = call.emailSektor(req.email)
        val id = req.id.trim()
        if (email.isBlank() || id.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi")); return
        }
        val db = registryService.tenant(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return
        }
        val dao = db.resepHeadDao()
        val r = dao.selectById(id) ?: run {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Resep tidak ditemukan")); return
        }
        // An already-deleted recipe still answers success, so repeating the delete is harmless.
        if (r.isDeleted == 1) { call.respond(BoAksiResponse(true, "Resep sudah dalam status terhapus")); return }
        // The new version always exceeds the old one even if the clock lags, for example now 1000
        // with rowVersion 1500 gives 1501.
        val versi = maxOf(System.currentTimeMillis(), r.rowVersion + 1)
        val isSynced = RegistryService.isSyncedMasukHost(email)
        // The version and sync flag are computed before the transaction starts, and the success
        // response is sent only after the write returns.
        db.dalamTransaksiTulis(BoSektorRoutesInstallBoSektorRoutesClosure2x5x1(db, r, versi, isSynced))
        call.respond(BoAksiResponse(true, "Resep ${r.noResep} dihapus"))
    }
}
