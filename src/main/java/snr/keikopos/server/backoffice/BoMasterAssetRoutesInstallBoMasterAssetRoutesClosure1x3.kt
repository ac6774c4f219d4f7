/*
 * Marks one tiered-price row in a store's own database as deleted in response to a back-office
 * request. The request body gives an email, which picks the tenant database through
 * tenant(registryService, ...), and a row id, which is looked up in barangMultiPriceDao. If either
 * lookup fails, the caller gets a 404 with a failed BoAksiResponse, and nothing is written.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.max
import snr.keikopos.server.RegistryService

internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<BoIdRequest>()
            val db = tenant(registryService, req.email.trim())
            if (db == null) {
                // The status is set before respond so that the failure body is sent with 404.
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // The loaded row is the base for the flagged copy. Its rowVersion becomes the larger
            // of the clock and the old value plus one, so it always rises: old 5000 with clock
            // 4000 gives 5001. The copy also clears isSynced.
            val baris = db.barangMultiPriceDao().selectById(req.id)
            if (baris == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Baris tidak ditemukan"))
                return
            }
            // Soft delete: bump the row version and flag the row, instead of removing it
            db.barangMultiPriceDao().upsert(
                baris.copy(
                    rowVersion = max(System.currentTimeMillis(), baris.rowVersion + 1L),
                    isDeleted = 1,
                    isSynced = 0,
                ),
            )
            // No status is set here, so Ktor replies 200 OK.
            call.respond(BoAksiResponse(true, "Harga bertingkat dihapus"))
        }
    }
}
