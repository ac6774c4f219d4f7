/*
 * Accepts a client stock push for a tenant. After auth and the tenant database lookup, it either
 * refuses the push or receives a StockModel body, applies it with applyStockPush and replies with
 * a StockPushResponse holding the result.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockPush
import snr.keikopos.models.StockModel
import snr.keikopos.models.StockPushResponse

/** POST: push stok dari klien untuk tenant [email]. */
internal class RoutesInstallRoutesClosure8x3x74x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            if (!requireValidAuth(call, email)) { call.respond(HttpStatusCode.Unauthorized); return }
            val db = registryService.getTenantDb(email) ?: run { call.respond(HttpStatusCode.NotFound); return }
            // Stok dihitung host, bukan klien: push stok dari klien ditolak.
            if (tolakPushStockDariKlien(email)) {
                println("[Stock] POST /Stock ditolak: '$email' adalah host LAN (stok dihitung host, bukan klien)")
                // A refusal still answers with the normal response type, with the flag set to
                // false, and the request body is never read.
                call.respond(StockPushResponse(false))
                return
            }
            // The body is read only after every check passes.
            val model = call.receive<StockModel>()
            val applied = applyStockPush(db, model, true)
            call.respond(StockPushResponse(applied))
        }
    }
}
