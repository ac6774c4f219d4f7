/*
 * Serves a store's connected CoA list: it checks the email query parameter, resolves that store's
 * database through installBoAkunMasterRoutesTenant, loads all rows from its connectedAccountDao,
 * then responds with the rows matching the optional q text and their count.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x6(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A missing parameter becomes an empty string, so an absent or blank email both get the
        // 400 answer.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(BoAksiResponse(false, "Email toko wajib diisi"))
            return
        }
        // A null tenant ends the call with 404 before q is read.
        val db = installBoAkunMasterRoutesTenant(registryService, email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val q = call.request.queryParameters["q"]?.trim().orEmpty()
        val dao = db.connectedAccountDao()
        val hidup = dao.selectAllList()
        // An empty q keeps every row; otherwise a row stays if any of the three fields contains q
        // ignoring case, so q "kas" matches kodeAkun "KAS-01".
        val baris = if (q.isEmpty()) hidup else hidup.filter {
            it.functionCode.contains(q, ignoreCase = true) ||
                it.kodeAkun.contains(q, ignoreCase = true) ||
                it.keterangan.contains(q, ignoreCase = true)
        }
        call.respond(
            BoConnectedCoaDaftar(
                baris.map {
                    BoConnectedCoaBaris(it.id, it.functionCode, it.kodeAkun, it.keterangan)
                },
                baris.size
            )
        )
    }
}
