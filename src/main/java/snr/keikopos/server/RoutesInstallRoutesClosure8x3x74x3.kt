/*
 * Serves one stock record for a tenant. It checks auth against the email path parameter, finds
 * that tenant's database, reads the entry for kode and sends its toString text. Each failed step
 * responds with 401 or 404 and returns.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaStokBukuSatuKode

/** GET: stok buku untuk satu kode milik tenant [email]. */
internal class RoutesInstallRoutesClosure8x3x74x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            // A missing entry gives the same 404 as a missing tenant database.
            val sb = bacaStokBukuSatuKode(db, kode) ?: run { call.respond(HttpStatusCode.NotFound); return }
            call.respondText(sb.toString())
        }
    }
}
