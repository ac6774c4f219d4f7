/*
 * Soft-deletes one access-rights row in a tenant database found by the request email. It resolves
 * the tenant, loads the row, writes it back marked deleted with a newer version, and answers with
 * a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.server.RegistryService

/**
 * Handler hapus lunak hak akses dengan versi baris monoton lebih baru.
 *
 * @param registryService Layanan registri untuk mencari database tenant.
 */
internal class BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    /**
     * @param routingContext Konteks rute server permintaan backoffice.
     */
    override suspend fun invoke(routingContext: RoutingContext) {
        val req = routingContext.call.receive<BoIdRequest>()
        // The email is trimmed before lookup; with no tenant it responds 404 and returns before
        // any row is read.
        val db = tenant(registryService, req.email.trim()) ?: run {
            routingContext.call.response.status(HttpStatusCode.NotFound)
            routingContext.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val row = db.hakAksesDao().selectById(req.id) ?: run {
            routingContext.call.response.status(HttpStatusCode.NotFound)
            routingContext.call.respond(BoAksiResponse(false, "Hak akses tidak ditemukan"))
            return
        }

        // The row is kept and rewritten, not removed. The version is always above the old one: old
        // 5000 at clock 4000 gives 5001. isSynced 0 flags the row as unsynced.
        db.hakAksesDao().upsert(
            row.copy(
                isDeleted = 1,
                rowVersion = max(System.currentTimeMillis(), row.rowVersion + 1L),
                isSynced = 0,
            ),
        )
        routingContext.call.respond(BoAksiResponse(true, "Hak akses dihapus"))
    }
}
