/*
 * Answers a back-office GET request with a store's biaya rows. It reads the email query parameter
 * and resolves the tenant database through installBoAkunMasterRoutesTenant. It then picks a DAO
 * query by whether q is empty and whether deleted rows are included. Each error path sets the
 * status explicitly, responds with BoAksiResponse and returns early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/** GET handler listing a tenant's biaya entries, optionally filtered by `q`. */
internal class BoAkunMasterRoutesInstallBoAkunMasterRoutesClosure1x9(
        private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // A missing parameter becomes an empty string, so absent and blank emails both take
            // the 400 branch.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            if (email.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "Email toko wajib diisi"))
                return
            }
            val db = installBoAkunMasterRoutesTenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val q = call.request.queryParameters["q"]?.trim() ?: ""
            val dao = db.biayaDao()
            // This is converted to 1 or 0 because selectFiltered takes the deleted-rows flag as an
            // integer.
            val termasuk = if (termasukTerhapus(call)) 1 else 0
            val baris =
                    if (q.isEmpty()) {
                        // With no search text, including deleted rows uses selectAfter(0L), and
                        // otherwise selectAllList is used.
                        if (termasuk == 1) {
                            dao.selectAfter(0L)
                        } else {
                            dao.selectAllList()
                        }
                    } else {
                        dao.selectFiltered(q, termasuk)
                    }
            call.respond(
                    BoBiayaDaftar(
                            baris.map {
                                BoBiayaBaris(
                                        it.id,
                                        it.kode,
                                        it.nama,
                                        it.isDeleted,
                                )
                            },
                            baris.size,
                    ),
            )
        }
    }
}
