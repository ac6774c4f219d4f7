/*
 * Restores a deleted payroll list identified by the noTrx in the path. After checking email and id
 * and finding the tenant database, it loads the head. An already active head gets a success reply
 * and nothing is written. Otherwise the head and the detail rows judged to have been deleted with
 * it are written back as active. Each gets a new rowVersion from versiBaru and the isSynced flag
 * from RegistryService.isSyncedMasukHost.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Memulihkan daftar gaji terhapus (id = noTrx) beserta baris yang ikut terhapus bersamanya.
 */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            val id = call.parameters["id"]?.trim().orEmpty()
            if (email.isBlank() || id.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            val db = boPenggajianTenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val head = db.gajiDao().selectHeadByNoTrx(id) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Daftar gaji tidak ditemukan"))
                return
            }
            // Restoring an active list returns success without writing, so a repeated call gets
            // the same kind of reply.
            if (head.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Daftar gaji sudah aktif"))
                return
            }
            val synced = RegistryService.isSyncedMasukHost(email)
            // Hapus gives the head its version first and its live rows theirs afterwards, so rows at
            // or above the head's version went down with it; older tombstones were dropped by an
            // earlier edit and stay deleted.
            val ikutTerhapus = db.gajiDao().selectDetailSemuaByNoTrx(head.noTrx)
                .filter { it.isDeleted == 1 && it.rowVersion >= head.rowVersion }
            // The head is written before its rows, and the rows go in a single upsertDetail call
            // with the whole restored list, which can be empty.
            db.gajiDao().upsertHead(head.copy(isDeleted = 0, rowVersion = versiBaru(head.rowVersion), isSynced = synced))
            db.gajiDao().upsertDetail(ikutTerhapus.map { it.copy(isDeleted = 0, rowVersion = versiBaru(it.rowVersion), isSynced = synced) })
            call.respond(BoAksiResponse(true, "Daftar gaji ${head.periode} dipulihkan"))
        }
    }
}
