/*
 * Restores a soft-deleted cash-out row in one store's database for a backoffice request. The store
 * database is looked up from the email query parameter, and the row is found by the path id. The
 * row is then written back with its delete mark cleared. A missing store or row ends with 404 and
 * a failed BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** Backoffice: pulihkan kas keluar tersoft-delete. POST, `id` dari path, `email` dari query. */
class BoKasRoutesInstallBoKasRoutesClosure1x8(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        // Missing parameters become empty strings and are still passed on to the lookups.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val id = call.parameters["id"]?.trim().orEmpty()
        val db = tenant(registryService, email)
        if (db == null) {
            // The status is set before respond, so the failure body goes out with 404 rather than
            // the default status.
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
        }
        val baris = db.kasKeluarDao().selectById(id)
        if (baris == null) {
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(BoAksiResponse(false, "Kas keluar tidak ditemukan"))
        }
        // rowVersion selalu naik di atas nilai baris saat ini, juga bila jam mundur;
        // tanda hapus direset ke 0.
        db.kasKeluarDao().upsert(
            baris.copy(
                rowVersion = maxOf(System.currentTimeMillis(), baris.rowVersion + 1),
                isDeleted = 0,
                isSynced = 0,
            ),
        )
        // The row is updated in place with copy, so all fields other than the three shown are
        // kept.
        call.respond(BoAksiResponse(true, "Kas keluar dipulihkan"))
    }
}
