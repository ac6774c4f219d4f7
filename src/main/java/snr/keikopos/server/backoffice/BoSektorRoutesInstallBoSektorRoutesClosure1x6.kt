/*
 * Restores a soft-deleted service ticket in the store database linked to an email, for a
 * back-office request. It checks the email and id, finds the store database through the registry,
 * and looks the ticket up in the rows from selectRiwayat. A ticket that is already active gets a
 * success reply with no write. For a deleted ticket, the write is handed to
 * BoSektorRoutesInstallBoSektorRoutesClosure1x6x1 inside dalamTransaksiTulis.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

class BoSektorRoutesInstallBoSektorRoutesClosure1x6(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        val email = emailSektor(routingContext.call, null)
        val id = routingContext.call.parameters["id"]?.trim().orEmpty()
        // A missing id parameter also lands here, because orEmpty turns null into an empty string.
        if (email.isBlank() || id.isBlank()) {
            routingContext.call.response.status(HttpStatusCode.BadRequest)
            routingContext.call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
        } else {
            val database = tenant(registryService, email)

            if (database == null) {
                routingContext.call.response.status(HttpStatusCode.NotFound)
                routingContext.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            } else {
                // If ids repeat, firstOrNull picks the first match.
                val entitasLama = database.serviceTicketDao().selectRiwayat().firstOrNull { it.id == id }

                if (entitasLama == null) {
                    routingContext.call.response.status(HttpStatusCode.NotFound)
                    routingContext.call.respond(BoAksiResponse(false, "Tiket servis tidak ditemukan"))
                } else if (entitasLama.isDeleted == 0) {
                    routingContext.call.respond(BoAksiResponse(true, "Tiket servis sudah aktif"))
                } else {
                    // New row version must be strictly greater than the stored one
                    val rowVersionBaru = maxOf(System.currentTimeMillis(), entitasLama.rowVersion + 1L)
                    val syncedMasukHost = RegistryService.isSyncedMasukHost(email)

                    // For example, a stored version of 5000 with the clock at 4000 gives 5001, and
                    // with the clock at 9000 it gives 9000.
                    dalamTransaksiTulis(
                        database,
                        BoSektorRoutesInstallBoSektorRoutesClosure1x6x1(database, entitasLama, rowVersionBaru, syncedMasukHost),
                    )

                    // The reply is sent only after dalamTransaksiTulis returns, so a thrown
                    // exception skips it.
                    routingContext.call.respond(BoAksiResponse(true, "Tiket servis ${entitasLama.noTicket} dipulihkan"))
                }
            }
        }
    }
}
