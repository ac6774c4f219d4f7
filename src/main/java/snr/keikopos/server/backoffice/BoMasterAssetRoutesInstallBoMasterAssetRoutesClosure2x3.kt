/*
 * Soft-deletes a jenis row for a backoffice request. It resolves the tenant database from the
 * trimmed email, finds the row by code, and upserts a copy marked deleted and unsynced. A missing
 * tenant or row answers 404 with a failed BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// ── Handler Hapus Jenis (soft delete → tandai terhapus + rowVersion baru) ────
internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure2x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoJenisHapus>()
            val database = tenant(registryService, req.email.trim())
                ?: run { call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return }

            // Loads every row and scans in memory. Codes compare trimmed and case-insensitively,
            // and the first match wins.
            val baris = database.jenisDao().selectAllList()
                .firstOrNull { it.kode.equals(req.kode.trim(), ignoreCase = true) }
                ?: run { call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Jenis tidak ditemukan")); return }

            // rowVersion always grows, even if the clock lags: stored 5000 at time 4000 gives
            // 5001.
            val diff = baris.copy(
                rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1),
                isDeleted = 1,
                isSynced = 0,
            )

            // Overwrites the existing row instead of removing it, so the deleted marker stays
            // stored.
            database.jenisDao().upsert(diff)

            call.respond(BoAksiResponse(true, "Jenis '${baris.kode}' dihapus"))
        }
    }
}
