/*
 * Restores a soft-deleted supplier down payment in the tenant database picked by the caller's
 * email. A missing email or id gets 400, and an unknown tenant or id gets 404.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x3x5(
    private val registryService: RegistryService
) {
    suspend operator fun invoke(ctx: RoutingContext) {
        val email = emailPbDariCall(ctx.call)
        // A missing id parameter becomes an empty string, so it fails the blank check like
        // whitespace does.
        val id = ctx.call.parameters["id"]?.trim().orEmpty()
        if (email.isBlank() || id.isBlank()) {
            ctx.call.response.status(HttpStatusCode.BadRequest)
            ctx.call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
            return
        }
        // run with return leaves invoke after the 404 reply, so db is non-null below.
        val db = installBoHutangPiutangRoutesTenant(registryService, email) ?: run {
            ctx.call.response.status(HttpStatusCode.NotFound)
            ctx.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val dao = db.uangMukaSupplierDao()
        val item = dao.selectById(id)
        if (item == null) {
            ctx.call.response.status(HttpStatusCode.NotFound)
            ctx.call.respond(BoAksiResponse(false, "Uang muka tidak ditemukan"))
            return
        }
        // An already active row still reports success without writing, so repeated calls leave
        // rowVersion unchanged.
        if (item.isDeleted == 0) {
            ctx.call.respond(BoAksiResponse(true, "Uang muka sudah aktif"))
            return
        }
        // Row version must always move forward, even if the clock lags behind it.
        dao.restore(id, maxOf(System.currentTimeMillis(), item.rowVersion + 1))
        ctx.call.respond(BoAksiResponse(true, "Uang muka ${item.id} dipulihkan"))
    }
}
