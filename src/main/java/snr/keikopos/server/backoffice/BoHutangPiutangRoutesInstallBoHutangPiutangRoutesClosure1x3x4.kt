/*
 * Soft-deletes one uangMukaSupplier row in a tenant database as a suspend route handler. It reads
 * an optional JSON body, resolves the email through emailHp, finds the tenant database through
 * registryService, then checks the row before marking it deleted with a new row version.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x3x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // When bodyHp yields null, a default BoHpAksiRequest is used, so the blank-field check
        // below answers with 400.
        val req = bodyHp(context.call) { boHpJson.decodeFromString<BoHpAksiRequest>(it) } ?: BoHpAksiRequest()
        val email = emailHp(context.call, req.email)
        val id = req.id.trim()

        if (email.isBlank() || id.isBlank()) {
            context.call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "email dan id wajib diisi"))
            return
        }

        val db = tenant(registryService, email) ?: run {
            context.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val existing = db.uangMukaSupplierDao().selectById(id)
        if (existing == null) {
            context.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Uang muka tidak ditemukan"))
            return
        }
        // An already deleted row gets a success response with no write, so a repeated request
        // leaves the stored row version unchanged.
        if (existing.isDeleted == 1) {
            context.call.respond(BoAksiResponse(true, "Uang muka sudah dalam status terhapus"))
            return
        }

        // New row version must be strictly greater than the stored one.
        val rowVersion = maxOf(System.currentTimeMillis(), existing.rowVersion + 1L)
        // Example: a stored rowVersion of 5000 with a clock reading of 4000 writes 5001.
        db.uangMukaSupplierDao().softDelete(id, rowVersion)
        context.call.respond(BoAksiResponse(true, "Uang muka ${existing.id} dihapus"))
    }
}
