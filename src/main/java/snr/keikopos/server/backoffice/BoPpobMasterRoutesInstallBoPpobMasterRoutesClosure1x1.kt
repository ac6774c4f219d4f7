/*
 * Answers with one page of a store's price-list rows plus a total count, after reading the email
 * query parameter and resolving the store database from it. Each failure responds with an error
 * body and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Lists a store's PPOB price master, optionally filtered by `q`, one page at a time. */
internal class BoPpobMasterRoutesInstallBoPpobMasterRoutesClosure1x1(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            // The email is trimmed first, so whitespace-only input also gets 400.
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
                return
            }
            val db =
                installBoPpobMasterRoutesTenant(registryService, email) ?: run {
                    call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                    return
                }
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            val (awal, batas) = paramPagingPpob(call)
            val dao = db.moPulPriceListDao()
            // The total counts every matching row regardless of awal and batas, so it reflects the
            // whole set, not the page.
            val total = if (q.isEmpty()) dao.countAll() else dao.countFiltered(q)
            val list = barisUntuk(db, awal, batas, q)
            call.respond(BoPpobDaftar(list, total))
        }
    }
}
