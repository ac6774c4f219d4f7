package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyStockPush
import snr.keikopos.models.StockModel
import snr.keikopos.models.StockPushResponse

/**
 * ### Route Handler: Terima Batch Update Stok dari Klien
 *
 * ```
 * POST .../Stock/Batch  (parameter path: email)
 * [ {StockModel}, {StockModel}, ... ]
 * → StockPushResponse, atau 404 bila database tenant tidak ditemukan
 * ```
 */
internal class RoutesInstallRoutesClosure8x3x74x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing email parameter throws here instead of responding 404.
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // A LAN host computes its own stock, so its push is refused with status false rather
            // than 404. This check runs before the body is read, so a refused batch is never
            // parsed.
            if (tolakPushStockDariKlien(email)) {
                println("[Stock] POST /Stock/Batch ditolak: '$email' adalah host LAN (stok dihitung host, bukan klien)")
                call.respond(StockPushResponse(status = false))
                return
            }
            val items = call.receive<List<StockModel>>()
            // Hitung item yang berhasil diterapkan; status true hanya jika semuanya berhasil.
            var applied = 0
            // Each item is applied on its own, so a failed item leaves the earlier ones applied.
            // An empty list gives 0 == 0, which reports true.
            items.forEach { if (applyStockPush(db, it, isBatch = true)) applied++ }
            call.respond(StockPushResponse(status = applied == items.size))
        }
    }
}
