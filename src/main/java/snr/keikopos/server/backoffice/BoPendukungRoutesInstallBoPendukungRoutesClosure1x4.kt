/*
 * Serves a request that lists a store's tables. It reads the store's email from the query, finds
 * that store's database, and returns its table rows as BoMejaItem values. A blank email gets a 400
 * response and an unknown store gets a 404, each with a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Tipe pendukung: daftar meja (opsional termasuk yang soft-delete). */
class BoPendukungRoutesInstallBoPendukungRoutesClosure1x4(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        // Trimming first means an email made only of spaces counts as blank and gets the 400.
        val email = context.call.request.queryParameters["email"]?.trim().orEmpty()
        if (email.isBlank()) {
            context.call.response.status(HttpStatusCode.BadRequest)
            context.call.respond(BoAksiResponse(false, "Email toko wajib diisi"))
            return
        }
        val database = installBoPendukungRoutesTenant(registryService, email)
        if (database == null) {
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }

        val dao = database.mejaDao()
        // This flag picks which DAO query runs, and so whether soft-deleted rows are returned.
        val includeDeleted = termasukTerhapus(context.call)
        val daftar = if (includeDeleted) {
            dao.selectSemuaTermasukTerhapus()
        } else {
            dao.selectAll()
        }
        // A null name, location or status is sent as an empty string, so those text fields are
        // never null in the response.
        context.call.respond(
            daftar.map { m ->
                BoMejaItem(m.id, m.nomor, m.nama.orEmpty(), m.kapasitas, m.lokasi.orEmpty(), m.status.orEmpty(), m.isDeleted)
            }
        )
    }
}
