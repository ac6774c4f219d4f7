/*
 * Serves the stock-mutation report for a period. It checks email, dari and sampai, finds the
 * tenant database, and hands every filter to mutasiRows, which builds the whole response. On the
 * 400 and 404 paths the status is set first and then gagal's body is sent.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Mutasi stok periode dengan rincian per jenis mutasi ([mutasiRows] bentuk detail). */
internal class BoLaporanStokRoutesInstallBoLaporanStokRoutesClosure1x5(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val barang = call.request.queryParameters["barang"]?.trim().orEmpty()
        val lokasi = call.request.queryParameters["lokasi"]?.trim().orEmpty()
        val mutasi = call.request.queryParameters["mutasi"]?.trim().orEmpty()
        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(gagal("email, dari, dan sampai wajib diisi"))
            return
        }
        val db = registryService.getTenantDb(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(gagal("Database toko tidak ditemukan"))
            return
        }
        // Only the exact string "ADA_MUTASI" turns the mutasi switch on; any other value,
        // including empty, leaves it off. A blank lokasi becomes null, while a blank barang is
        // passed on as an empty string.
        call.respond(mutasiRows(db, dari, sampai, true, mutasi == "ADA_MUTASI", barang, lokasi.ifBlank { null }))
    }
}
