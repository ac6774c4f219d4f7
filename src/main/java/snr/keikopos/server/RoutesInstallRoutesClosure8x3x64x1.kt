/*
 * Serves a tenant's Beli head records. It reads the email path parameter, finds that tenant's
 * database through RegistryService and answers 404 when there is none. Otherwise it counts the
 * active heads and either refuses with a size message or sends every head converted with toModel.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// ================= BELI =================
class RoutesInstallRoutesClosure8x3x64x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }
            // kalau aktif > 20.000 → 413 PAYLOAD_TOO_LARGE (bukan 200)
            val jumlah = db.beliDao().countHeadAktif()
            // The check is strict, so a count of exactly 20000 still returns the full list.
            if (jumlah > 20000) {
                // The status is set before the body is sent, so the message goes out with 413.
                call.response.status(HttpStatusCode.PayloadTooLarge)
                call.respond(pesanArsipTerlaluBesar("Beli", jumlah))
                return
            }
            val list = db.beliDao().selectAllHeadList().map { it.toModel() }
            call.respond(list)
        }
    }
}
