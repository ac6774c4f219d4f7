/*
 * Soft-deletes one operational cost record in a tenant's database. The body is decoded into an
 * action request, an email and trimmed id are required, then the tenant database and the record
 * are looked up, each miss answering 404. An already-deleted record is left unwritten; otherwise
 * it is rewritten as deleted with a newer row version.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Handler that marks an operational cost entry as deleted for the tenant named in the request.
internal class BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // When no request object is produced, an empty default request is used, so its blank
            // fields fall through to the 400 check below.
            val tenantRequest = bodyBiaya(call) {
                boBiayaOpsJson.decodeFromString(BoBiayaOpsAksiRequest.serializer(), it)
            } ?: BoBiayaOpsAksiRequest()
            val email = emailBiaya(call, tenantRequest.email)
            val id = tenantRequest.id.trim()
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            val db = tenant(registryService, email) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val dao = db.biayaOperasionalDao()
            val item = dao.selectById(id) ?: run {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Biaya operasional tidak ditemukan"))
                return
            }
            // Deleting twice answers success with status 200 and does not rewrite the row, so its
            // row version stays unchanged.
            if (item.isDeleted == 1) {
                call.respond(BoAksiResponse(true, "Biaya operasional sudah dalam status terhapus"))
                return
            }
            // Soft delete: bump the row version so the change is picked up by sync.
            db.biayaOperasionalDao().upsert(
                item.copy(
                    rowVersion = maxOf(System.currentTimeMillis(), item.rowVersion + 1),
                    isDeleted = 1,
                    isSynced = RegistryService.isSyncedMasukHost(email)
                )
            )
            // The new row version is the larger of the clock and the old version plus one, so a
            // stored 2000 with a clock reading 1500 gives 2001, always above the stored value.
            call.respond(BoAksiResponse(true, "Biaya operasional ${item.noTrx} dihapus"))
        }
    }
}
