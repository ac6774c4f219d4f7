/*
 * Serves a request that lists EDC rows from one store's database, chosen by the email query
 * parameter. A blank email gets 400 and a failed tenant lookup gets 404, each with a
 * BoAksiResponse. Otherwise the rows are filtered by the optional q text, sorted, and returned
 * with their count.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoIdentitasRoutesInstallBoIdentitasRoutesClosure1x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        // A missing parameter becomes an empty string, so the blank check covers both absent and
        // whitespace-only emails.
        val email = call.call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.call.response.status(HttpStatusCode.BadRequest)
            call.call.respond(BoAksiResponse(false, "Email toko wajib diisi"))
            return
        }
        // The return inside run leaves invoke itself, so nothing else runs after the 404 reply.
        val db = tenant(registryService, email) ?: run {
            call.call.response.status(HttpStatusCode.NotFound)
            call.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val q = call.call.request.queryParameters["q"]?.trim().orEmpty()
        val dao = db.edcDao()
        // termasukTerhapus() picks the row source; everything below treats both lists the same
        // way.
        val list = if (call.call.termasukTerhapus()) dao.selectAfter(0L) else dao.selectAllList()
        // An empty query keeps every row; otherwise match account number or bank, ignoring case
        val daftar = list
            .filter {
                // A null bank never matches a non-empty q, because null == true is false; q "bca"
                // does match bank "BCA".
                q.isEmpty() ||
                    it.noAccount.contains(q, ignoreCase = true) ||
                    it.bank?.contains(q, ignoreCase = true) == true
            }
            .sortedWith(BoIdentitasRoutesInstallBoIdentitasRoutesInvokeSuspendInlinedSortedByClosure1x3x1())
        // The count sent is taken after filtering, so it always equals the number of rows in the
        // list.
        call.call.respond(
            BoEdcDaftar(
                daftar.map { BoEdcBaris(it.id, it.noAccount, it.bank, it.isDeleted) },
                daftar.size,
            ),
        )
    }
}
