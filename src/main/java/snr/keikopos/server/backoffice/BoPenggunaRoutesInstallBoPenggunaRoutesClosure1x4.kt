/*
 * Lists the access-level rows of one store's database, found from the email query parameter. It
 * answers 400 for a blank email, 404 when no database is found, and otherwise sends the rows
 * sorted by level with their count.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

class BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A missing parameter becomes an empty string, so absent and whitespace-only emails both
        // get the 400 below.
        val email = context.call.request.queryParameters["email"].orEmpty().trim()
        if (email.isBlank()) {
            context.call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
            return
        }

        val database = installBoPenggunaRoutesTenant(registryService, email)
        if (database == null) {
            context.call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val dao = database.hakAksesDao()
        // Deleted entries are included only when the request asks for them
        val list = if (termasukTerhapus(context.call)) dao.selectAfter(0) else dao.getActiveHakAkses()
        // sortedBy is stable, so rows with equal level keep the DAO's order; levels 3,1,3 become
        // 1,3,3.
        val daftar = list.sortedBy { it.level }.map {
            BoAksesBaris(
                id = it.id,
                level = it.level,
                permissions = it.permissions,
                isDeleted = it.isDeleted
            )
        }
        // total is the size of the returned list, not a separate count.
        context.call.respond(BoAksesDaftar(items = daftar, total = daftar.size))
    }
}
