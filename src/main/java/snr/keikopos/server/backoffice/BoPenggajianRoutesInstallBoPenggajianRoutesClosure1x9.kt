/*
 * Restores a soft-deleted kas bon record in the tenant database found from the caller's email.
 * Checks run in a fixed order: email and id, then the tenant database, then the record, then its
 * deletion flag. Each failed check sends a BoAksiResponse with an error status and returns before
 * any write. An active record gets a success reply with no write.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x9(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        val email = emailPbDariCall(call.call)
        // A missing or whitespace-only id parameter becomes an empty string, so it fails the blank
        // check below.
        val id = call.call.parameters["id"]?.trim().orEmpty()
        if (email.isBlank() || id.isBlank()) {
            call.call.respond(
                HttpStatusCode.BadRequest,
                BoAksiResponse(false, "email dan id wajib diisi")
            )
            return
        }
        val db = tenant(registryService, email) ?: run {
            call.call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Database toko tidak ditemukan")
            )
            return
        }
        val existing = db.kasBonDao().selectById(id) ?: run {
            call.call.respond(
                HttpStatusCode.NotFound,
                BoAksiResponse(false, "Kas bon tidak ditemukan")
            )
            return
        }
        // A record is active when isDeleted is 0, so repeating the request answers success without
        // writing again.
        if (existing.isDeleted == 0) {
            call.call.respond(BoAksiResponse(true, "Kas bon sudah aktif"))
            return
        }
        // Restore the soft-deleted entry with a fresh row version
        db.kasBonDao().upsert(
            existing.copy(
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
                rowVersion = versiBaru(existing.rowVersion)
            )
        )
        // A null namaKaryawan leaves an empty name in the message.
        call.call.respond(
            BoAksiResponse(true, "Kas bon ${existing.namaKaryawan.orEmpty()} dipulihkan")
        )
    }
}
