/*
 * Serves a store's warranty list as an HTTP route handler by implementing the suspend function
 * type directly. It checks the email query parameter, looks up that store's database, then maps
 * warranty rows into response items; each failed check answers with a status code and stops.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

// Lists a store's warranties; deleted rows are included when the request asks for them.
internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x10(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // An absent parameter becomes an empty string, so both a missing value and one of only
            // spaces (for example "   ") end in the 400 response.
            val email = call.request.queryParameters["email"].orEmpty().trim()
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
                return
            }
            // The lookup gets the trimmed email, and a null result means no database is known for
            // it.
            val rd = installBoPendukungRoutesTenant(registryService, email)
            if (rd == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val dao = rd.warrantyDao()
            // Which of the two DAO queries runs depends only on the termasukTerhapus check of the
            // call.
            val rows = if (call.termasukTerhapus()) dao.selectAfter(0L) else dao.selectAll()
            call.respond(
                rows.map {
                    BoWarrantyItem(
                        id = it.id,
                        kodeBarang = it.kodeBarang,
                        serviceNoTrx = it.serviceNoTrx,
                        lamaGaransi = it.lamaGaransi,
                        tglMulai = it.tglMulai,
                        tglSelesai = it.tglSelesai,
                        status = it.status,
                        catatan = it.catatan,
                        isDeleted = it.isDeleted
                    )
                }
            )
        }
    }
}
