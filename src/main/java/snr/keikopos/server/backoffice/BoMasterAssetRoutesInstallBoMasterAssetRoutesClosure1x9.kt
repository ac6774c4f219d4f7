/*
 * Cancels one item unit for a back-office request: it reads an id and email from the body, looks
 * up that store's database, loads the unit and saves it back marked cancelled. A missing database
 * or unit ends the call early with 404 and a failure message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.tandaiUnitBatal
import snr.keikopos.server.RegistryService

/** Batalkan unit (tandaiUnitBatal — lepas barcode agar bisa dipakai lagi). */
class BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<BoIdRequest>()
        // The email is trimmed first, so stray spaces around it still find the store.
        val db = tenant(registryService, req.email.trim())
        if (db == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val barangUnitDao = db.barangUnitDao()
        val unit = barangUnitDao.selectById(req.id)
        if (unit == null) {
            call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Unit tidak ditemukan"))
            return
        }

        // Upsert writes the same record back instead of deleting it, stamped with the current
        // epoch milliseconds.
        db.barangUnitDao().upsert(unit.tandaiUnitBatal(System.currentTimeMillis()))
        call.respond(BoAksiResponse(true, "Unit dibatalkan — barcode bebas dipakai lagi"))
    }
}
