/*
 * Runs the duplicate-opname cleanup for one store from a JSON body: the confirmation word is
 * checked first, then the store database is resolved from the body email, then rapikanOpnameGanda
 * runs and its counts are reported.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.rapikanOpnameGanda
import snr.keikopos.server.RegistryService

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x17(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val body = context.call.receive<BoBahayaRequest>()
        // The destructive cleanup only runs after the confirmation word is typed
        if (body.konfirmasi.trim().uppercase() != "RAPIKAN") {
            context.call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik RAPIKAN untuk konfirmasi"))
            return
        }
        val emailStr = body.email.trim()
        val db = installBoToolsRoutesTenant(registryService, emailStr)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // "web-bo" is passed as updatedByDevice for the rows this cleanup changes.
        val hasil = rapikanOpnameGanda(db, updatedByDevice = "web-bo")
        // success is true whenever rapikanOpnameGanda returns.
        context.call.respond(
            BoAksiResponse(
                success = true,
                message = "Opname dirapikan: ${hasil.opnameDitombstone} opname dihapus, ${hasil.barisStockDiperbarui} baris stok diperbarui",
            )
        )
    }
}
