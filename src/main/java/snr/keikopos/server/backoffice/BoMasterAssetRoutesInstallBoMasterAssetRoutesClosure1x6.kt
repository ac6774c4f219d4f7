/*
 * Soft-deletes one product variant for a back-office request: it reads an email and id from the
 * body, finds the store database for the trimmed email, and loads the variant row. It then writes
 * the row back marked deleted and not synced. If the store or the row is missing, it replies 404
 * with a failure message and changes nothing.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x6(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val req = call.receive<BoIdRequest>()
        val db =
            tenant(registryService, req.email.trim())
        if (db == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        // The new rowVersion is the larger of the current time and the stored value plus one, so
        // it always increases: with clock 1000 and stored 1500, it becomes 1501.
        val baris = db.barangVarianDao().selectById(req.id)
        if (baris == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Varian tidak ditemukan"))
            return
        }
        // Hapus lunak: naikkan rowVersion dan tandai baris sebagai terhapus.
        db.barangVarianDao().upsert(
            baris.copy(
                rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1L),
                isDeleted = 1,
                isSynced = 0,
            ),
        )
        call.respond(BoAksiResponse(true, "Varian dihapus"))
    }
}
