/*
 * Prepares the sector SPK modal by resolving a store database from the request email, then
 * replying with its partner list and a suggested next SPK number. A blank email or an unknown
 * store ends the request early with an error body marked unsuccessful.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.server.RegistryService

/**
 * Init modal SPK sektor: daftar rekanan + saran nomor SPK berikutnya.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailSektor(call, null)
            // A blank email is rejected with 400 before any database lookup happens.
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoSektorSpkInitResponse(false, "email wajib diisi"))
                return
            }
            val database = tenant(registryService, email)
            // A null result from tenant means no store database matches this email, so the handler
            // answers 404.
            if (database == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoSektorSpkInitResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // The jenisProses and telepon values pass through sektorBersih before they are
            // returned.
            val rekanan = database.rekananDao().selectAllList().map {
                BoSektorRekananRow(it.id, it.nama, sektorBersih(it.jenisProses), sektorBersih(it.telepon))
            }
            // The suggested SPK number comes from this store's production order DAO.
            val nomorSpk = nomorSpkBerikutnya(database.productionOrderDao())
            // Pesan dibiarkan pada nilai bawaannya
            call.respond(BoSektorSpkInitResponse(true, rekanan = rekanan, nextNo = nomorSpk))
        }
    }
}
