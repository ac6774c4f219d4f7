/*
 * Restores a soft-deleted recipe header in one tenant's database through a back-office route. The
 * request's email and id are checked, the tenant database is resolved and the header is looked up.
 * An already active header gets a success reply without any write. Otherwise a new version is
 * computed and the restore runs in a write transaction.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService
import snr.keikopos.server.dalamTransaksiTulis

/**
 * Pulihkan resep yang dihapus.
 *
 * Idempotent bila sudah aktif.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure2x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val emailUrl = emailSektor(call, null)
        val id = call.parameters["id"]?.trim().orEmpty()
        if (emailUrl.isBlank() || id.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(success = false, message = "email dan id wajib diisi"))
            return
        }
        val db = tenant(registryService, emailUrl)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(success = false, message = "Database toko tidak ditemukan"))
            return
        }
        // All headers after version 0 are loaded and the id is matched in memory.
        val head = db.resepHeadDao().selectAfter(0L).firstOrNull { it.id == id }
        if (head == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(success = false, message = "Resep tidak ditemukan"))
            return
        }
        // Zero marks the recipe active, so repeated calls return success without writing.
        if (head.isDeleted == 0) {
            call.respond(BoAksiResponse(success = true, message = "Resep sudah aktif"))
            return
        }
        // Versi baris baru harus selalu lebih besar dari versi sebelumnya
        val versi = maxOf(System.currentTimeMillis(), head.rowVersion + 1L)
        val isSynced = RegistryService.isSyncedMasukHost(emailUrl)
        // If the clock reads 1000 and rowVersion is 1500, versi becomes 1501; the transaction gets
        // the header, that version and the sync flag.
        dalamTransaksiTulis(db, BoSektorRoutesInstallBoSektorRoutesClosure2x6x1(db, head, versi, isSynced))
        // This success reply is sent only after the transaction call returns.
        call.respond(BoAksiResponse(success = true, message = "Resep ${head.noResep} dipulihkan"))
    }
}
