/*
 * Handles a back-office request that marks one service ticket of a tenant store as deleted. It
 * reads email and id from the request body, finds the tenant database through the registry, and
 * loads the ticket. A missing field gets a 400, and a missing database or ticket gets a 404.
 * Otherwise it computes a new row version and a sync flag, runs the write step inside a write
 * transaction, and then confirms success.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Handles a back-office request that deletes a service ticket of a tenant store.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val request = bodySektor<BoSektorAksiRequest>(call) {
                boSektorJson.decodeFromString(BoSektorAksiRequest.serializer(), it)
            }
            // A null body result falls back to a default request object, so the checks below still
            // run instead of failing on null.
            val req = request ?: BoSektorAksiRequest()
            val email = emailSektor(call, req.email)
            val id = req.id.trim()
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            val database = tenant(registryService, email)
            if (database == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val db = database
            val serviceTicketDao = db.serviceTicketDao()
            val serviceTicket = serviceTicketDao.selectById(id)
            if (serviceTicket == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Tiket servis tidak ditemukan"))
                return
            }
            val t = serviceTicket
            // A ticket that is already deleted is answered with success and status 200, and
            // nothing is written, so repeating the request gives the same result.
            if (t.isDeleted == 1) {
                call.respond(BoAksiResponse(true, "Tiket servis sudah dalam status terhapus"))
                return
            }
            // The new version is always greater than the stored one, even if the clock is behind:
            // with now 1000 and rowVersion 1500 it is 1501, and with now 2000 it is 2000.
            val versi = maxOf(System.currentTimeMillis(), t.rowVersion + 1L)
            val isSynced = RegistryService.isSyncedMasukHost(email)
            dalamTransaksiTulis(db, BoSektorRoutesInstallBoSektorRoutesClosure1x5x1(db, t, versi, isSynced))
            // The response is sent only after the transactional step returns, so a failure inside
            // it never reaches this success message.
            call.respond(BoAksiResponse(true, "Tiket servis ${t.noTicket} dihapus"))
        }
    }
}
