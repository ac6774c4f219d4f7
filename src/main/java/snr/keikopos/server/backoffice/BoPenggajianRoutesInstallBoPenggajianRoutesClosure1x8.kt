/*
 * Soft-deletes one kas bon row in a store's tenant database for a back-office request. It reads
 * email and id from the body, falling back to the caller's email with an empty id, then resolves
 * the tenant database and loads the row. Any failure ends the request with a BadRequest or
 * NotFound response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x8(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        // If there is no body, the fallback id is empty, so the blank check below answers
        // BadRequest.
        val req = bodyPenggajian(call.call) { boPenggajianJson.decodeFromString(BoIdRequest.serializer(), it) }
            ?: BoIdRequest(emailPbDariCall(call.call), "")
        val email = emailPenggajian(call.call, req.email)
        // An id made only of spaces counts as blank.
        val id = req.id.trim()
        if (email.isBlank() || id.isBlank()) {
            call.call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi"))
            return
        }
        val db = installBoPenggajianRoutesTenant(registryService, email) ?: run {
            call.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val item = db.kasBonDao().selectById(id) ?: run {
            call.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Kas bon tidak ditemukan"))
            return
        }
        // A repeated delete reports success without writing, so rowVersion is not bumped again.
        if (item.isDeleted == 1) {
            call.call.respond(BoAksiResponse(true, "Kas bon sudah dalam status terhapus"))
            return
        }
        // Soft delete: mark the row as deleted and bump its version so it gets synced.
        db.kasBonDao().upsert(
            item.copy(
                rowVersion = versiBaru(item.rowVersion),
                isDeleted = 1,
                syncedMasukHost = RegistryService.isSyncedMasukHost(email),
            ),
        )
        // A null employee name leaves that part of the message empty.
        call.call.respond(BoAksiResponse(true, "Kas bon ${item.namaKaryawan ?: ""} dihapus"))
    }
}
