/*
 * Restores one salary payment: it checks the caller's email and path id, finds the tenant
 * database, then clears the deletion flag, answering each outcome with a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Restores a soft-deleted salary payment of the tenant identified by the caller's email.
internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x13(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(p1: RoutingContext) {
        val call = p1.call
        val email = emailPbDariCall(call)
        // A missing id becomes empty, so it fails the blank check like a whitespace-only id.
        val id = call.parameters["id"]?.trim() ?: ""
        if (email.isBlank() || id.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi"))
            return
        }

        val db = installBoPenggajianRoutesTenant(registryService, email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val item = db.gajiBayarDao().selectById(id)
        if (item == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Pembayaran gaji tidak ditemukan"))
            return
        }
        // An already active payment is reported as success without a write, so repeated calls
        // leave the row unchanged.
        if (item.isDeleted == 0) {
            call.respond(BoAksiResponse(true, "Pembayaran gaji sudah aktif"))
            return
        }

        // The copy gets a new row version from versiBaru and a sync flag from isSyncedMasukHost
        // for this email.
        db.gajiBayarDao().upsert(
            item.copy(
                rowVersion = versiBaru(item.rowVersion),
                isDeleted = 0,
                synced = RegistryService.isSyncedMasukHost(email),
            ),
        )
        call.respond(BoAksiResponse(true, "Pembayaran gaji ${item.namaKaryawan ?: ""} dipulihkan"))
    }
}
