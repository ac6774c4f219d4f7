/*
 * Registers back-office routes under /api/bo/master for listing and changing the users and access
 * entries of one store's tenant database. Every handler receives the same registryService, which
 * turns a store e-mail into its tenant database. The user list is handled inline here: check the
 * e-mail, resolve the database, filter, sort and map the rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

fun Route.installBoPenggunaRoutes(registryService: RegistryService) {
    // Looks up the tenant database for the given store e-mail.
    suspend fun tenant(email: String): KeikoDatabase? =
        registryService.getTenantDb(email.trim())

    route("/api/bo/master") {
        get("/users") {
            // A missing or whitespace-only email becomes empty, so the check below answers 400
            // before any database lookup.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Email toko wajib diisi"))
                return@get
            }
            val db = tenant(email)
            // An unknown store e-mail gives 404 rather than an empty list.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return@get
            }
            // An empty q keeps every row; otherwise it matches userId or userName ignoring case,
            // so "an" matches "Budi Anto".
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            val dao = db.userDao()
            // termasukTerhapus picks selectAfter(0L) over getActiveUsers; isDeleted is carried
            // into each row either way.
            val users = if (call.termasukTerhapus()) {
                dao.selectAfter(0L)
            } else {
                dao.getActiveUsers()
            }
                .filter { q.isEmpty() || it.userId.contains(q, true) || it.userName.contains(q, true) }
                .sortedBy { it.userName.lowercase() }
                .map { user ->
                    BoUsersBaris(
                        user.id,
                        user.userId,
                        user.userName,
                        user.level,
                        user.isDeleted
                    )
                }
            // The count is the size of the filtered list, not of the whole table.
            call.respond(BoUsersDaftar(users, users.size))
        }

        post("/users/save", BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x2(registryService))

        post("/users/hapus", BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x3(registryService))

        get("/akses", BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x4(registryService))

        post("/akses/save", BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x5(registryService))

        post("/akses/hapus", BoPenggunaRoutesInstallBoPenggunaRoutesClosure1x6(registryService))
    }
}
