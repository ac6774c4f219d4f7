/*
 * Restores a soft-deleted operational cost row: it checks the caller's e-mail and path id, finds
 * the tenant database, then clears the delete flag. Every failed check sets a status, sends a
 * BoAksiResponse and returns, so later steps only see valid input.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.server.RegistryService

/**
 * Restores a soft-deleted operational cost record of the tenant that belongs to the
 * e-mail of the call.
 */
internal class BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x5(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            // A missing id becomes blank through trim and orEmpty, so it fails the check below.
            val id = call.parameters["id"]?.trim().orEmpty()
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            val db = installBoBiayaOpsRoutesTenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val existing = db.biayaOperasionalDao().selectById(id) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Biaya operasional tidak ditemukan"))
                return
            }
            // An already active row is reported as success without a write, so repeated restores
            // leave rowVersion unchanged.
            if (existing.isDeleted == 0) {
                call.respond(BoAksiResponse(true, "Biaya operasional sudah aktif"))
                return
            }
            // rowVersion is the clock time but at least the stored value plus one, so it always
            // grows; stored 2000 with clock 1500 gives 2001.
            db.biayaOperasionalDao().upsert(
                existing.copy(
                    isDeleted = 0,
                    rowVersion = System.currentTimeMillis().coerceAtLeast(existing.rowVersion + 1L),
                    isSynced = RegistryService.isSyncedMasukHost(email),
                ),
            )
            call.respond(BoAksiResponse(true, "Biaya operasional ${existing.noTrx} dipulihkan"))
        }
    }
}
